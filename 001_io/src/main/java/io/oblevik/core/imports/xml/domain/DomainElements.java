/*
 * Wraps the optional list of DomainElement entries inside a DomainDefinition.
 */
package io.oblevik.core.imports.xml.domain;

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
    // No @XmlElement here, so the repeated element is optional and may appear zero times.
    protected List<DomainElement> domainElement;

    // Created lazily, so an absent list reads as empty; additions go through the returned list.
    public List<DomainElement> getDomainElement() {
        if (domainElement == null) {
            domainElement = new ArrayList<DomainElement>();
        }
        return this.domainElement;
    }

}
