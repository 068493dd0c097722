/*
 * Single-method id source; HiLoSequenceGenerator implements it with synchronized block allocation.
 */
package io.oblevik.runtime.hilo;

@FunctionalInterface
public interface IdentifierGenerator {
    long getNextId();
}
