package io.oblevik.runtime.engine.core.output;

import io.oblevik.runtime.engine.core.exception.TordeTraException;

/**
 * Thrown when a value is read in a form it cannot give, e.g. a single value read from an array cell.
 */
public class GettingWrongTypeException extends TordeTraException {

    public GettingWrongTypeException(String message) {
        super("GETTING_WRONG_TYPE", message);
    }
}
