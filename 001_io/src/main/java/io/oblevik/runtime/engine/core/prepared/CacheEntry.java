/*
 * Pairs a string key with a value in two final fields; Lombok supplies the all-arguments
 * constructor and the getters.
 */
package io.oblevik.runtime.engine.core.prepared;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class CacheEntry<E> {

    private final String key;

    private final E      value;

    public String toString() {
        return "CacheEntry: " + key + " -> " + value;
    }

}
