/*
 * Wraps the collection slots declared by one DomainType.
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
@XmlType(name = "DomainTypeCollections", propOrder = {
    "typeCollection"
})
public class DomainTypeCollections implements Serializable {

    private static final long serialVersionUID = 100L;
    @XmlElement(required = true)
    protected List<DomainTypeCollection> typeCollection;

    // Creates the list on first call, so absent content reads as empty; with no setter, entries
    // are added to the returned list, and repeated calls return the same instance.
    public List<DomainTypeCollection> getTypeCollection() {
        if (typeCollection == null) {
            typeCollection = new ArrayList<DomainTypeCollection>();
        }
        return this.typeCollection;
    }

}
