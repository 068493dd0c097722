/*
 * Registry JAXB consults to create each binding class of this package, plus the element
 * declaration that names DomainDefinition as the root domainDefinition element. The no-argument
 * create methods return new instances. The one-argument createDomainDefinition is the only element
 * declaration here, so it is how the root is marshalled and recognised.
 */
package io.oblevik.core.imports.xml.domain;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    /**
     * Empty namespace URI, so the root element is unqualified: <domainDefinition>.
     */
    private final static QName _DomainDefinition_QNAME = new QName("", "domainDefinition");

    public ObjectFactory() {
    }

    public DomainDefinition createDomainDefinition() {
        return new DomainDefinition();
    }

    public DomainElements createDomainElements() {
        return new DomainElements();
    }

    public DomainTypes createDomainTypes() {
        return new DomainTypes();
    }

    public DomainElement createDomainElement() {
        return new DomainElement();
    }

    public References createReferences() {
        return new References();
    }

    public Reference createReference() {
        return new Reference();
    }

    public Tags createTags() {
        return new Tags();
    }

    public ChildElement createChildElement() {
        return new ChildElement();
    }

    public DomainExtraAttributes createDomainExtraAttributes() {
        return new DomainExtraAttributes();
    }

    public DomainAttributes createDomainAttributes() {
        return new DomainAttributes();
    }

    public DomainAttribute createDomainAttribute() {
        return new DomainAttribute();
    }

    public DomainExtraAttribute createDomainExtraAttribute() {
        return new DomainExtraAttribute();
    }

    public DomainType createDomainType() {
        return new DomainType();
    }

    public DomainTypeAttributes createDomainTypeAttributes() {
        return new DomainTypeAttributes();
    }

    public DomainTypeCollections createDomainTypeCollections() {
        return new DomainTypeCollections();
    }

    public DomainTypeCollection createDomainTypeCollection() {
        return new DomainTypeCollection();
    }

    public DomainTypeAttribute createDomainTypeAttribute() {
        return new DomainTypeAttribute();
    }

    @XmlElementDecl(namespace = "", name = "domainDefinition")
    public JAXBElement<DomainDefinition> createDomainDefinition(DomainDefinition value) {
        // A null scope makes the declaration global, and DomainDefinition.class is its declared
        // type.
        return new JAXBElement<DomainDefinition>(_DomainDefinition_QNAME, DomainDefinition.class, null, value);
    }

}
