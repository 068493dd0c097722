/*
 * Wraps a list of nested DomainElement entries so that one element can hold others, which makes
 * the element model a tree; JAXB fills the field directly.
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
@XmlType(name = "ChildElement", propOrder = {
    "childElement"
})
public class ChildElement implements Serializable {

    private static final long serialVersionUID = 100L;
    @XmlElement(required = true)
    protected List<DomainElement> childElement;

    // Creates the list on first call, so an absent element reads as empty rather than null; with
    // no setter, children are added to this returned list.
    public List<DomainElement> getChildElement() {
        if (childElement == null) {
            childElement = new ArrayList<DomainElement>();
        }
        return this.childElement;
    }

}
