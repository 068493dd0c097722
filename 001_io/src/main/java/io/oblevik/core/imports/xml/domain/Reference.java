/*
 * Binds one reference from a domain element to a target located by collection code, collection
 * type code and path; References groups these under DomainElement. All three fields are
 * schema-required and written in propOrder order.
 */
package io.oblevik.core.imports.xml.domain;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Reference", propOrder = {
    "collectionCode",
    "collectionTypeCode",
    "path"
})
public class Reference implements Serializable {

    private static final long serialVersionUID = 100L;
    @XmlElement(required = true)
    protected String collectionCode;
    @XmlElement(required = true)
    protected String collectionTypeCode;
    // path is an uninterpreted string here; no format is parsed or checked, and it is null if
    // never set.
    @XmlElement(required = true)
    protected String path;

    public String getCollectionCode() {
        return collectionCode;
    }

    public void setCollectionCode(String value) {
        this.collectionCode = value;
    }

    public String getCollectionTypeCode() {
        return collectionTypeCode;
    }

    public void setCollectionTypeCode(String value) {
        this.collectionTypeCode = value;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String value) {
        this.path = value;
    }

}
