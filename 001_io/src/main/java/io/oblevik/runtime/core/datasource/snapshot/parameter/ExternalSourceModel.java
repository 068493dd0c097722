/*
 * Mutable Lombok data bean for an external data source, holding its name, auto-refresh settings
 * and query strings.
 */
package io.oblevik.runtime.core.datasource.snapshot.parameter;

import lombok.Data;

@Data
public class ExternalSourceModel {
    private String externalDataSource;
    private boolean autoRefresh;
    private String autoRefreshPeriod;
    private String externalInMemQuery;
    private String externalNonMemQuery;
    private String externalFingerprintQuery;

}
