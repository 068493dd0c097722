/*
 * Unchecked engine exception that always carries the error code UNKNOWN_PARAMETER next to the
 * caller's message.
 */
package io.oblevik.runtime.engine.core;

import io.oblevik.runtime.engine.core.exception.TordeTraException;

/**
 * No repository knows the parameter.
 */
public class UnknownParameterException extends TordeTraException {

    public UnknownParameterException(String message) {
        super("UNKNOWN_PARAMETER", message);
    }
}
