/*
 * Binds one attribute declared by a domain type: its AttributeType, code, name and description, a
 * required display order, optional grouping by order and name, and an optional default reference
 * made of a kind and a name. The default pair has the same shape as refType and refName in
 * DomainAttribute. Fields bind directly in propOrder order.
 */
package io.oblevik.core.imports.xml.domain;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.math.BigInteger;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DomainTypeAttribute", propOrder = {
    "attributeType",
    "code",
    "name",
    "description",
    "order",
    "groupOrder",
    "groupName",
    "defaultRefType",
    "defaultRefName"
})
public class DomainTypeAttribute implements Serializable {

    private static final long serialVersionUID = 100L;
    // Required in the schema and written as the constant name of AttributeType.
    @XmlElement(required = true)
    @XmlSchemaType(name = "string")
    protected AttributeType attributeType;
    @XmlElement(required = true)
    protected String code;
    @XmlElement(required = true)
    protected String name;
    protected String description;
    // Required BigInteger, so an xs:integer value never overflows; this class does not check that
    // orders are unique or sorted.
    @XmlElement(required = true)
    protected BigInteger order;
    // groupOrder and groupName are optional and null when absent.
    protected BigInteger groupOrder;
    protected String groupName;
    // defaultRefType and defaultRefName are set independently; nothing in this class requires both
    // or neither.
    @XmlSchemaType(name = "string")
    protected AttributeValueType defaultRefType;
    protected String defaultRefName;

    public AttributeType getAttributeType() {
        return attributeType;
    }

    public void setAttributeType(AttributeType value) {
        this.attributeType = value;
    }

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

    public BigInteger getOrder() {
        return order;
    }

    public void setOrder(BigInteger value) {
        this.order = value;
    }

    public BigInteger getGroupOrder() {
        return groupOrder;
    }

    public void setGroupOrder(BigInteger value) {
        this.groupOrder = value;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String value) {
        this.groupName = value;
    }

    public AttributeValueType getDefaultRefType() {
        return defaultRefType;
    }

    public void setDefaultRefType(AttributeValueType value) {
        this.defaultRefType = value;
    }

    public String getDefaultRefName() {
        return defaultRefName;
    }

    public void setDefaultRefName(String value) {
        this.defaultRefName = value;
    }

}
