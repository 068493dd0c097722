/*
 * Holds the repeated reference elements of a domain element, bound by JAXB straight to the field,
 * and hands the list out created on demand.
 */
package io.oblevik.core.imports.xml.domain;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper of the repeated reference element of a domain element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "References", propOrder = {
    "reference"
})
public class References implements Serializable {

    private static final long serialVersionUID = 100L;
    @XmlElement(required = true)
    protected List<Reference> reference;

    public List<Reference> getReference() {
        // With no list set yet, an empty one is stored, so later calls return the same list and
        // additions through it are kept.
        if (reference == null) {
            reference = new ArrayList<Reference>();
        }
        return this.reference;
    }

}
