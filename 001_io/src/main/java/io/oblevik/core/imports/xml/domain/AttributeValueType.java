/*
 * Kinds of target an attribute value reference may name, matched to XML text by exact constant
 * name.
 */
package io.oblevik.core.imports.xml.domain;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "AttributeValueType")
@XmlEnum
public enum AttributeValueType {

    FUNCTION,
    UTIL_FUNCTION,
    PARAMETER,
    LITERAL,
    FLOW;

    public String value() {
        return name();
    }

    /**
     * Throws IllegalArgumentException for unknown text, such as lowercase "flow".
     */
    public static AttributeValueType fromValue(String v) {
        return valueOf(v);
    }

}
