package io.oblevik.runtime.mp.simulation.samples;

/**
 * Values a simulation runs over.
 */
public interface Samples<V> extends Iterable<V> {
}
