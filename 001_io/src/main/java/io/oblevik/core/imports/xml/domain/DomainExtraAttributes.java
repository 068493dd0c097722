/*
 * Groups the extra attributes of one DomainElement under a single wrapper element.
 */
package io.oblevik.core.imports.xml.domain;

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

    // Creates the list on first access so a missing group reads as empty; with no setter, entries
    // are added to the returned list.
    public List<DomainExtraAttribute> getDomainExtraAttr() {
        if (domainExtraAttr == null) {
            domainExtraAttr = new ArrayList<DomainExtraAttribute>();
        }
        return this.domainExtraAttr;
    }

}
