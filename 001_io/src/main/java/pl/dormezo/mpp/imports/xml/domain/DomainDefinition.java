/*
 * Root of a domain export in XML. It pairs an export type with the domain types and, optionally,
 * the domain elements, in that element order.
 */
package pl.dormezo.mpp.imports.xml.domain;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DomainDefinition", propOrder = {
    "exportType",
    "domainTypes",
    "domainElements"
})
public class DomainDefinition implements Serializable {

  private static final long serialVersionUID = 100L;
  // Marked required for the schema only; JAXB unmarshalling without schema validation still leaves
  // the field null if the element is absent.
  @XmlElement(required = true)
  @XmlSchemaType(name = "string")
  protected ExportType exportType;
  @XmlElement(required = true)
  protected DomainTypes domainTypes;
  // Not marked required, so documents without elements are valid and the getter returns null in
  // that case.
  protected DomainElements domainElements;

  public ExportType getExportType() {
    return exportType;
  }

  public void setExportType(ExportType value) {
    this.exportType = value;
  }

  public DomainTypes getDomainTypes() {
    return domainTypes;
  }

  public void setDomainTypes(DomainTypes value) {
    this.domainTypes = value;
  }

  public DomainElements getDomainElements() {
    return domainElements;
  }

  public void setDomainElements(DomainElements value) {
    this.domainElements = value;
  }
}
