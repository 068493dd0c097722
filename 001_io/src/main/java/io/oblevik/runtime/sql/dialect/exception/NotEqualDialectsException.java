package io.oblevik.runtime.sql.dialect.exception;

import io.oblevik.runtime.exception.OblevikRuntimeException;

/**
 * Exception for not equal dialects provided by other dialect properties
 */
public class NotEqualDialectsException extends OblevikRuntimeException {

    /**
     * Thrown when the url dialect and the property dialect are both given and differ.
     */
    public NotEqualDialectsException(String message) {
        super(message);
    }
}
