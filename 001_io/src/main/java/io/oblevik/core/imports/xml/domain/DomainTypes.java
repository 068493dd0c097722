/*
 * Wraps the list of DomainType entries that DomainDefinition requires.
 */
package io.oblevik.core.imports.xml.domain;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DomainTypes", propOrder = {
    "domainType"
})
public class DomainTypes implements Serializable {

    private static final long serialVersionUID = 100L;
    // Without @XmlElement the repeated element is optional, so the list may be empty.
    protected List<DomainType> domainType;

    // Created lazily and returned directly; callers add types to this list.
    public List<DomainType> getDomainType() {
        if (domainType == null) {
            domainType = new ArrayList<DomainType>();
        }
        return this.domainType;
    }

}
