package io.oblevik.runtime.core.datasource.snapshot.parameter;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Points a parameter at another parameter whose matrix it shares.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MatrixRef {
    private String code;
    private String region;
    private String version;
    private String profile;
}
