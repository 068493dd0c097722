/*
 * Supplies a long per sequence key; HiLoSequenceGenerator scales it into an id block.
 */
package io.oblevik.runtime.hilo;

@FunctionalInterface
public interface IdentifierDao {
    long getUniqueId(String key);
}
