/*
 * Wraps the repeated list of extra attributes for XML binding.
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
@XmlType(name = "DomainExtraAttributes", propOrder = {
    "domainExtraAttr"
})
public class DomainExtraAttributes implements Serializable {

  private static final long serialVersionUID = 100L;
  @XmlElement(required = true)
  protected List<DomainExtraAttribute> domainExtraAttr;

  // Lazily created and returned by reference, so callers add entries directly and never see null.
  public List<DomainExtraAttribute> getDomainExtraAttr() {
    if (domainExtraAttr == null) {
      domainExtraAttr = new ArrayList<>();
    }
    return this.domainExtraAttr;
  }

}
