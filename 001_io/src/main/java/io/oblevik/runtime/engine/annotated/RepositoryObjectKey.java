package io.oblevik.runtime.engine.annotated;

import java.util.Comparator;
import java.util.Objects;

import lombok.Getter;

/**
 * Key of an item in an ordered repository: items are taken by ascending order, then by name.
 * Equality is by name only.
 */
@Getter
public final class RepositoryObjectKey implements Comparable<RepositoryObjectKey> {

    private static final Comparator<RepositoryObjectKey> ORDER = Comparator
            .comparingInt(RepositoryObjectKey::getOrder)
            .thenComparing(RepositoryObjectKey::getName);

    private final String name;

    private final int order;

    public RepositoryObjectKey(String name, int order) {
        this.name = Objects.requireNonNull(name);
        this.order = order;
    }

    @Override
    public int compareTo(RepositoryObjectKey other) {
        return ORDER.compare(this, other);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RepositoryObjectKey && name.equals(((RepositoryObjectKey) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name + "@" + order;
    }
}
