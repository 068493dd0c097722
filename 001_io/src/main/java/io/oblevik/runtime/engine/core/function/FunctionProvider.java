package io.oblevik.runtime.engine.core.function;

/**
 * Resolves function uids to functions.
 */
public interface FunctionProvider {

    /**
     * @throws UnknownFunctionException when no repository knows the uid
     */
    Function getFunction(String uid);
}
