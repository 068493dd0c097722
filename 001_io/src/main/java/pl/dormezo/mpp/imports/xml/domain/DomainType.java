/*
 * Binds one domain type definition to XML: profile, code and name, plus optional description, root
 * flag, type nature, and the type's collections and attribute definitions.
 */
package pl.dormezo.mpp.imports.xml.domain;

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
  @XmlElement(required = true)
  protected String profile;
  @XmlElement(required = true)
  protected String code;
  @XmlElement(required = true)
  protected String name;
  protected String description;
  // Primitive boolean, so a missing element reads as false rather than null.
  protected boolean rootType;
  // Written as a string in the schema and mapped to the TypeNature constant of the same name.
  @XmlSchemaType(name = "string")
  protected TypeNature typeNature;
  // The collections and attribute groups are not created lazily, so their getters return null when
  // the element is absent.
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
