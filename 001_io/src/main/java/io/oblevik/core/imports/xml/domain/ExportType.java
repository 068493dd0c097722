/*
 * Scope of an exported definition, read from XML by exact constant name.
 */
package io.oblevik.core.imports.xml.domain;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "ExportType")
@XmlEnum
public enum ExportType {

    ALL,
    SINGLE_PRODUCT,
    DEFINITION_ONLY;

    public String value() {
        return name();
    }

    /**
     * Unknown or lowercase text throws IllegalArgumentException.
     */
    public static ExportType fromValue(String v) {
        return valueOf(v);
    }

}
