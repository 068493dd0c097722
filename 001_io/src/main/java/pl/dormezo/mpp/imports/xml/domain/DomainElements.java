/*
 * Wraps the list of top-level domain elements for XML binding.
 */
package pl.dormezo.mpp.imports.xml.domain;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DomainElements", propOrder = {
    "domainElement"
})
public class DomainElements implements Serializable {

  private static final long serialVersionUID = 100L;
  // Not marked required, unlike the lists in the sibling wrapper classes.
  protected List<DomainElement> domainElement;

  // Created on first access, so an empty group yields an empty list rather than null.
  public List<DomainElement> getDomainElement() {
    if (domainElement == null) {
      domainElement = new ArrayList<>();
    }
    return this.domainElement;
  }

}
