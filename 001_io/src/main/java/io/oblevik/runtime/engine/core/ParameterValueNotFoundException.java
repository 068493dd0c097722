package io.oblevik.runtime.engine.core;

import io.oblevik.runtime.engine.core.exception.TordeTraException;

/**
 * No row of a parameter that is not nullable matches the input.
 */
public class ParameterValueNotFoundException extends TordeTraException {

    public ParameterValueNotFoundException(String message) {
        super("PARAMETER_VALUE_NOT_FOUND", message);
    }
}
