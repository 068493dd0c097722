package io.oblevik.runtime.engine.core.parameter;

/**
 * Loads a parameter matrix in batches.
 */
public interface ParameterBatchLoader {
}
