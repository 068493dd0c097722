/*
 * Binds one domain attribute to XML: an attribute code and the reference it points at, given as a
 * reference kind plus a name.
 */
package pl.dormezo.mpp.imports.xml.domain;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DomainAttribute", propOrder = {
    "attributeCode",
    "refType",
    "refName"
})
public class DomainAttribute implements Serializable {

  private static final long serialVersionUID = 100L;
  @XmlElement(required = true)
  protected String attributeCode;
  // Written as a plain XML string and mapped to the enum constant of the same name.
  @XmlElement(required = true)
  @XmlSchemaType(name = "string")
  protected AttributeValueType refType;
  @XmlElement(required = true)
  protected String refName;

  public String getAttributeCode() {
    return attributeCode;
  }

  public void setAttributeCode(String value) {
    this.attributeCode = value;
  }

  public AttributeValueType getRefType() {
    return refType;
  }

  public void setRefType(AttributeValueType value) {
    this.refType = value;
  }

  public String getRefName() {
    return refName;
  }

  public void setRefName(String value) {
    this.refName = value;
  }

}
