/*
 * Callback that prepares one item identified by a code string; prefetch strategies call it once
 * per code.
 */
package io.oblevik.runtime.prefetch;

@FunctionalInterface
public interface Initializer {

    void initialize(String code);
}
