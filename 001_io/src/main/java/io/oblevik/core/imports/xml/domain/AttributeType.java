package io.oblevik.core.imports.xml.domain;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Value type of a domain type attribute, bound by exact constant name.
 */
@XmlType(name = "AttributeType")
@XmlEnum
public enum AttributeType {

    STRING,
    INTEGER,
    NUMBER,
    BOOLEAN,
    DATE,
    DATETIME;

    public String value() {
        return name();
    }

    /**
     * Throws IllegalArgumentException for an unmatched or differently cased name.
     */
    public static AttributeType fromValue(String v) {
        return valueOf(v);
    }

}
