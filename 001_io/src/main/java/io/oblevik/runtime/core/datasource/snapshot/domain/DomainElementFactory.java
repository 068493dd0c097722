/*
 * Creates DomainElement objects for a child found under a type collection, copying the
 * collection's code and collection type code onto the element. The overload for region-scoped
 * elements also sets the region and the version.
 */
package io.oblevik.runtime.core.datasource.snapshot.domain;

import io.oblevik.core.imports.xml.domain.DomainElement;
import io.oblevik.core.imports.xml.domain.DomainTypeCollection;

class DomainElementFactory {

    private DomainElementFactory() {
        throw new UnsupportedOperationException();
    }

    static DomainElement create(final String profile, final String code, final DomainTypeCollection typColForSubdir) {
        final var childElement = new DomainElement();
        childElement.setProfile(profile);
        childElement.setCode(code);
        childElement.setCollectionCode(typColForSubdir.getCode());
        childElement.setCollectionTypeCode(typColForSubdir.getCollectionTypeCode());
        return childElement;
    }

    static DomainElement create(final String profile,
                                final String code,
                                final DomainTypeCollection typColForSubdir,
                                final String regionCode,
                                final String versionNumber) {
        // Builds on the plain variant, so both kinds share the same base fields and differ only in
        // region code and version number.
        final var childElement = create(profile, code, typColForSubdir);
        childElement.setRegionCode(regionCode);
        childElement.setVersionNumber(versionNumber);
        return childElement;
    }

}
