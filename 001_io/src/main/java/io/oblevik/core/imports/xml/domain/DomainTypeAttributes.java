/*
 * Holds the attributes declared by one DomainType, in document order.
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
@XmlType(name = "DomainTypeAttributes", propOrder = {
    "typeAttribute"
})
public class DomainTypeAttributes implements Serializable {

    private static final long serialVersionUID = 100L;
    @XmlElement(required = true)
    protected List<DomainTypeAttribute> typeAttribute;

    // Creates the list on first call, so a missing group reads as empty rather than null; the
    // returned list is the only way to add entries.
    public List<DomainTypeAttribute> getTypeAttribute() {
        if (typeAttribute == null) {
            typeAttribute = new ArrayList<DomainTypeAttribute>();
        }
        return this.typeAttribute;
    }

}
