/*
 * Binds one domain type definition: profile, code, name and description, whether it is a root
 * type, its TypeNature, and optional groups of collections and attributes. Fields bind directly in
 * propOrder order. DomainTypes holds a list of these under DomainDefinition.
 */
package io.oblevik.core.imports.xml.domain;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DomainType", propOrder = {
    "profile",
    "code",
    "name",
    "description",
    "rootType",
    "typeNature",
    "typeCollections",
    "typeAttributes"
})
public class DomainType implements Serializable {

    private static final long serialVersionUID = 100L;
    // Only profile, code and name are schema-required; nothing here enforces it, so they may still
    // be null.
    @XmlElement(required = true)
    protected String profile;
    @XmlElement(required = true)
    protected String code;
    @XmlElement(required = true)
    protected String name;
    protected String description;
    // Primitive boolean, so an absent element leaves it false rather than null, and an absent
    // value cannot be told apart from an explicit false.
    protected boolean rootType;
    // Enum field written as its constant name; null when the element is absent.
    @XmlSchemaType(name = "string")
    protected TypeNature typeNature;
    // Both groups are optional and null when absent; callers must null-check them before calling
    // their list getters.
    protected DomainTypeCollections typeCollections;
    protected DomainTypeAttributes typeAttributes;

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

    public boolean isRootType() {
        return rootType;
    }

    public void setRootType(boolean value) {
        this.rootType = value;
    }

    public TypeNature getTypeNature() {
        return typeNature;
    }

    public void setTypeNature(TypeNature value) {
        this.typeNature = value;
    }

    public DomainTypeCollections getTypeCollections() {
        return typeCollections;
    }

    public void setTypeCollections(DomainTypeCollections value) {
        this.typeCollections = value;
    }

    public DomainTypeAttributes getTypeAttributes() {
        return typeAttributes;
    }

    public void setTypeAttributes(DomainTypeAttributes value) {
        this.typeAttributes = value;
    }

}
