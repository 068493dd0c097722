/*
 * Single action that runs a prefetch; a lambda or method reference can implement it.
 */
package io.oblevik.runtime.prefetch;

@FunctionalInterface
public interface PrefetchStrategy {

    void prefetch();
}
