/*
 * Lombok @Data with only final fields yields a constructor taking all six strings, getters, equals
 * and hashCode, and no setters.
 */
package io.oblevik.runtime.core.datasource.snapshot.domain;

import lombok.Data;

/**
 * Representation of domain attributes
 */
@Data
public final class DomainAttributeModel {
    private final String attributeCode;
    private final String attributeName;
    private final String attributeDescription;
    private final String attributeType;
    private final String refType;
    private final String refName;
}
