/*
 * Binds one free-form extra attribute of a domain element: a required code with optional name,
 * description, type text, value text and reference kind. Only code is marked required; fields bind
 * directly and serialize in propOrder order.
 */
package io.oblevik.core.imports.xml.domain;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DomainExtraAttribute", propOrder = {
    "code",
    "name",
    "description",
    "attrType",
    "attrValue",
    "refType"
})
public class DomainExtraAttribute implements Serializable {

    private static final long serialVersionUID = 100L;
    @XmlElement(required = true)
    protected String code;
    protected String name;
    protected String description;
    // attrType and attrValue are plain strings, so no type check or conversion of the value
    // happens in this class; an unset one stays null.
    protected String attrType;
    protected String attrValue;
    // Optional enum, null when absent, written as its constant name such as LITERAL.
    @XmlSchemaType(name = "string")
    protected AttributeValueType refType;

    public String getCode() {
        return code;
    }

    public void setCode(String value) {
        this.code = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public String getAttrType() {
        return attrType;
    }

    public void setAttrType(String value) {
        this.attrType = value;
    }

    public String getAttrValue() {
        return attrValue;
    }

    public void setAttrValue(String value) {
        this.attrValue = value;
    }

    public AttributeValueType getRefType() {
        return refType;
    }

    public void setRefType(AttributeValueType value) {
        this.refType = value;
    }

}
