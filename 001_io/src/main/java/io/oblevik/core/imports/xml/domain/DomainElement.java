/*
 * Binds one domain element: identity and labels, the collection it belongs to, an optional region,
 * version and parent id, and nested groups for attributes, extra attributes, children, references
 * and tags. Nesting through ChildElement lets an element contain further DomainElement instances,
 * so a definition's elements form a tree of any depth. With field access JAXB reads and writes the
 * fields directly in propOrder order; the accessors serve program code only.
 */
package io.oblevik.core.imports.xml.domain;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * propOrder must list every bound field; renaming or adding a field without updating it makes
 * JAXBContext creation fail.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DomainElement", propOrder = {
    "profile",
    "code",
    "name",
    "description",
    "collectionCode",
    "collectionTypeCode",
    "regionCode",
    "versionNumber",
    "parentId",
    "domainAttributes",
    "domainExtraAttrs",
    "children",
    "references",
    "tags"
})
public class DomainElement implements Serializable {

    // The same value is used across these binding classes; Java deserialization of a stored
    // instance depends on it staying fixed.
    private static final long serialVersionUID = 100L;
    @XmlElement(required = true)
    protected String profile;
    @XmlElement(required = true)
    protected String code;
    @XmlElement(required = true)
    protected String name;
    // Fields without @XmlElement(required = true) are optional in the schema and null when the
    // element is absent.
    protected String description;
    @XmlElement(required = true)
    protected String collectionCode;
    @XmlElement(required = true)
    protected String collectionTypeCode;
    protected String regionCode;
    protected String versionNumber;
    // BigInteger maps xs:integer without a size limit, so a large id never overflows when
    // unmarshalled.
    protected BigInteger parentId;
    protected DomainAttributes domainAttributes;
    protected DomainExtraAttributes domainExtraAttrs;
    // Holds nested DomainElement entries, each of which may hold children again; null when the
    // element has none.
    protected ChildElement children;
    protected References references;
    protected Tags tags;

    public String getProfile() {
        return profile;
    }

    public void setProfile(String value) {
        this.profile = value;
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

    public String getRegionCode() {
        return regionCode;
    }

    public void setRegionCode(String value) {
        this.regionCode = value;
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(String value) {
        this.versionNumber = value;
    }

    public BigInteger getParentId() {
        return parentId;
    }

    public void setParentId(BigInteger value) {
        this.parentId = value;
    }

    public DomainAttributes getDomainAttributes() {
        return domainAttributes;
    }

    public void setDomainAttributes(DomainAttributes value) {
        this.domainAttributes = value;
    }

    public DomainExtraAttributes getDomainExtraAttrs() {
        return domainExtraAttrs;
    }

    public void setDomainExtraAttrs(DomainExtraAttributes value) {
        this.domainExtraAttrs = value;
    }

    public ChildElement getChildren() {
        return children;
    }

    public void setChildren(ChildElement value) {
        this.children = value;
    }

    public References getReferences() {
        return references;
    }

    public void setReferences(References value) {
        this.references = value;
    }

    public Tags getTags() {
        return tags;
    }

    public void setTags(Tags value) {
        this.tags = value;
    }

}
