/*
 * Unchecked engine exception with the fixed code UNKNOWN_FUNCTION; DefaultFunctionProvider passes
 * the unresolved uid as the message.
 */
package io.oblevik.runtime.engine.core.function;

import io.oblevik.runtime.engine.core.exception.TordeTraException;

/**
 * No function repository knows the function.
 */
public class UnknownFunctionException extends TordeTraException {

    public UnknownFunctionException(String message) {
        super("UNKNOWN_FUNCTION", message);
    }
}
