package io.oblevik.runtime.engine.core.function;

/**
 * Source of functions.
 */
public interface FunctionRepository {

    /**
     * @return the function, or null when this repository does not handle the uid
     */
    Function loadFunction(String uid);
}
