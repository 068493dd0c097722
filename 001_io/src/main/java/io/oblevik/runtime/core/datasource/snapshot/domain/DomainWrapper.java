/*
 * Pairs a domain element with its type and a root flag for the snapshot reader. Root wrappers are
 * collected as results. Child wrappers exist so that nested directories and files can find their
 * element, which is already linked under its parent through addChildTo.
 */
package io.oblevik.runtime.core.datasource.snapshot.domain;

import com.google.common.base.Strings;

import io.oblevik.core.imports.xml.domain.ChildElement;
import io.oblevik.core.imports.xml.domain.DomainElement;
import io.oblevik.core.imports.xml.domain.DomainType;

import java.util.Objects;
import java.util.StringJoiner;

import lombok.Getter;

@Getter
public class DomainWrapper {
    private final DomainElement domainElement;
    private final DomainType domainType;
    private final boolean isRootElement;

    private DomainWrapper(DomainElement domainElement, DomainType domainType, boolean isRootElement) {
        this.domainElement = domainElement;
        this.domainType = domainType;
        this.isRootElement = isRootElement;
    }

    static DomainWrapper createWrapperForChildElement(DomainElement domainElement, DomainType domainType) {
        return new DomainWrapper(domainElement, domainType, false);
    }

    static DomainWrapper createWrapperForRootElement(DomainElement domainElement, DomainType domainType) {
        return new DomainWrapper(domainElement, domainType, true);
    }

    /**
     * Adds the given {@code childElement} to parent element, passing on the parent's region code and version number.
     * @param childElement child element to be added.
     */
    void addChildTo(DomainElement childElement) {
        // Creates the children container lazily, so elements with no children keep a null
        // container.
        if (domainElement.getChildren() == null) {
            domainElement.setChildren(new ChildElement());
        }
        // Guava's isNullOrEmpty means a parent with no region or version leaves the child's own
        // values unchanged. Non-empty parent values always overwrite them.
        if (!Strings.isNullOrEmpty(domainElement.getRegionCode())) {
            childElement.setRegionCode(domainElement.getRegionCode());
        }
        if (!Strings.isNullOrEmpty(domainElement.getVersionNumber())) {
            childElement.setVersionNumber(domainElement.getVersionNumber());
        }
        domainElement.getChildren().getChildElement().add(childElement);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DomainWrapper that = (DomainWrapper) o;
        // Equality and hash use only the element code, so wrappers with the same code but
        // different types or root flags are equal.
        return Objects.equals(domainElement.getCode(), that.domainElement.getCode());
    }

    @Override
    public int hashCode() {
        return Objects.hash(domainElement.getCode());
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", DomainWrapper.class.getSimpleName() + "[", "]")
                .add("domainElement=" + domainElement.getCode())
                .add("domainType=" + domainType.getCode())
                .add("isRootElement=" + isRootElement)
                .toString();
    }
}
