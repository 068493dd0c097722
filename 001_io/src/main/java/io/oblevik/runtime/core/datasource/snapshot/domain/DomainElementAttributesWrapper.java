/*
 * Parsed attribute lists of one file: attr become domain attributes, localAttr become extra
 * attributes.
 */
package io.oblevik.runtime.core.datasource.snapshot.domain;

import java.util.List;

import lombok.Data;

@Data
public final class DomainElementAttributesWrapper {
    private final List<DomainAttributeModel> attr;
    private final List<DomainAttributeModel> localAttr;
}
