/*
 * Binds one collection slot declared by a domain type: code, name and description, the multiple
 * and visible flags, a required order, and a collectionTypeCode. DomainElement and Reference carry
 * collectionCode and collectionTypeCode fields with the same names.
 */
package io.oblevik.core.imports.xml.domain;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.math.BigInteger;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DomainTypeCollection", propOrder = {
    "code",
    "name",
    "description",
    "multiple",
    "visible",
    "order",
    "collectionTypeCode"
})
public class DomainTypeCollection implements Serializable {

    private static final long serialVersionUID = 100L;
    @XmlElement(required = true)
    protected String code;
    @XmlElement(required = true)
    protected String name;
    protected String description;
    // Primitive booleans default to false when the element is absent, so an omitted flag is read
    // as false.
    protected boolean multiple;
    protected boolean visible;
    // Required BigInteger order, unbounded so it never overflows; uniqueness across collections is
    // not checked here.
    @XmlElement(required = true)
    protected BigInteger order;
    // Plain string; this class performs no lookup against other declared codes.
    @XmlElement(required = true)
    protected String collectionTypeCode;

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

    public boolean isMultiple() {
        return multiple;
    }

    public void setMultiple(boolean value) {
        this.multiple = value;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean value) {
        this.visible = value;
    }

    public BigInteger getOrder() {
        return order;
    }

    public void setOrder(BigInteger value) {
        this.order = value;
    }

    public String getCollectionTypeCode() {
        return collectionTypeCode;
    }

    public void setCollectionTypeCode(String value) {
        this.collectionTypeCode = value;
    }

}
