/*
 * Holds the ordered list of DomainAttribute entries attached to one DomainElement.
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
@XmlType(name = "DomainAttributes", propOrder = {
    "domainAttribute"
})
public class DomainAttributes implements Serializable {

    private static final long serialVersionUID = 100L;
    @XmlElement(required = true)
    protected List<DomainAttribute> domainAttribute;

    // Creates the list on first call, so missing XML gives an empty list; with no setter,
    // additions go through this returned list, and later calls return the same instance.
    public List<DomainAttribute> getDomainAttribute() {
        if (domainAttribute == null) {
            domainAttribute = new ArrayList<DomainAttribute>();
        }
        return this.domainAttribute;
    }

}
