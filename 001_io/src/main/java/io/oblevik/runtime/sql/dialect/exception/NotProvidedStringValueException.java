package io.oblevik.runtime.sql.dialect.exception;

import io.oblevik.runtime.exception.OblevikRuntimeException;

/**
 * Exception for not provided string value from dialect parser
 */
public class NotProvidedStringValueException extends OblevikRuntimeException {

    /**
     * Thrown when the JDBC url entry in the parameter list is not a String.
     */
    public NotProvidedStringValueException(String message) {
        super(message);
    }
}
