package io.oblevik.runtime.helper;

import io.oblevik.runtime.model.value.Property;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Set of properties compared by reference, since {@link Property#equals(Object)} compares values.
 */
public class IdentitySet {

    private final Set<Property> set;

    public IdentitySet() {
        set = Collections.newSetFromMap(new IdentityHashMap<>());
    }

    public IdentitySet(int expectedSize) {
        set = Collections.newSetFromMap(new IdentityHashMap<>(expectedSize));
    }

    /**
     * @return true if the property was not in the set yet
     */
    public boolean add(Property p) {
        return set.add(p);
    }

    public boolean remove(Property p) {
        return set.remove(p);
    }

    public boolean contains(Property p) {
        return set.contains(p);
    }

    public int size() {
        return set.size();
    }

    /**
     * @return a read-only view of the properties
     */
    public Set<Property> getAll() {
        return Collections.unmodifiableSet(set);
    }

}
