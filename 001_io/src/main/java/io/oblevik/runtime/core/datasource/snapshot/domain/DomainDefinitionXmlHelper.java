/*
 * Looks up types and type collections inside one parsed domain definition by scanning its type
 * list in order. Lookups that must succeed throw IllegalArgumentException instead of returning
 * null.
 */
package io.oblevik.runtime.core.datasource.snapshot.domain;

import io.oblevik.core.imports.xml.domain.DomainDefinition;
import io.oblevik.core.imports.xml.domain.DomainType;
import io.oblevik.core.imports.xml.domain.DomainTypeCollection;

import java.util.Optional;

public class DomainDefinitionXmlHelper {
    private final DomainDefinition domainDefinitionXml;

    public DomainDefinitionXmlHelper(DomainDefinition domainDefinitionXml) {
        this.domainDefinitionXml = domainDefinitionXml;
    }

    /**
     * Returns the first type flagged as root, and a definition without one fails with "Missing
     * root".
     */
    public DomainType findRoot() {
        return domainDefinitionXml.getDomainTypes().getDomainType()
                .stream()
                .filter(DomainType::isRootType)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Missing root"));
    }

    /**
     * The result is empty both when the type has no collections block and when no collection has
     * the given code. If several collections share a code, the first one wins.
     */
    public Optional<DomainTypeCollection> getDomainTypeCollection(DomainType domainType, String typeCollectionCode) {
        if (domainType.getTypeCollections() == null) {
            return Optional.empty();
        }
        return domainType.getTypeCollections().getTypeCollection()
                .stream()
                .filter(f -> f.getCode().equals(typeCollectionCode))
                .findFirst();
    }

    /**
     * Resolves the type a collection holds through its collection type code, and fails like
     * getDomainType when that code is unknown.
     */
    public DomainType getDomainTypeBasedOnTypeCode(DomainTypeCollection domainTypeCollection) {
        String code = domainTypeCollection.getCollectionTypeCode();
        return getDomainType(code);
    }

    public DomainType getDomainType(String code) {
        return domainDefinitionXml.getDomainTypes().getDomainType()
                .stream()
                .filter(def -> def.getCode().equals(code))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(String.format("Missing def in domain definition for: %s", code)));
    }
}
