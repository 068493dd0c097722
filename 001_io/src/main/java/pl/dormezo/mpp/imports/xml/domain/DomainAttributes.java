/*
 * Wraps the repeated list of domain attributes for XML binding.
 */
package pl.dormezo.mpp.imports.xml.domain;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DomainAttributes", propOrder = {
    "domainAttribute"
})
public class DomainAttributes implements Serializable {

  private static final long serialVersionUID = 100L;
  @XmlElement(required = true)
  protected List<DomainAttribute> domainAttribute;

  // The list is never null for callers: it is created on first access and returned by reference,
  // so additions go straight into this object.
  public List<DomainAttribute> getDomainAttribute() {
    if (domainAttribute == null) {
      domainAttribute = new ArrayList<>();
    }
    return this.domainAttribute;
  }

}
