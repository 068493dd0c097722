/*
 * Immutable, builder-constructed bundle of a loaded domain: its types, an integer-keyed lookup of
 * types, and its collections, elements and reference elements.
 */
package io.oblevik.runtime.core.datasource.snapshot.domain;

import io.oblevik.core.imports.xml.domain.DomainType;

import java.util.List;
import java.util.Map;

import lombok.Builder;

@Builder
public record Domain(
        List<DomainType> types,
        Map<Integer, DomainType> typesById,
        List<CollectionElement> collections,
        List<Element> elements,
        List<ReferenceElement> referenceElements
) {
}
