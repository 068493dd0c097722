package io.oblevik.runtime.engine.core.function;

import io.oblevik.runtime.engine.core.exception.TordeTraException;

/**
 * A function called by the engine itself (a level creator) failed.
 */
public class FunctionInvocationException extends TordeTraException {

    public FunctionInvocationException(String message, Throwable cause) {
        super("FUNCTION_INVOCATION", cause, message);
    }
}
