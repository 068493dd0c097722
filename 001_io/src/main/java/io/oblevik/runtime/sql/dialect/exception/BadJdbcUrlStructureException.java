package io.oblevik.runtime.sql.dialect.exception;

import io.oblevik.runtime.exception.OblevikRuntimeException;

/**
 * Exception for bad JDBC url structure
 */
public class BadJdbcUrlStructureException extends OblevikRuntimeException {

    /**
     * Thrown when a url does not start with "jdbc" or has no part after the first colon.
     */
    public BadJdbcUrlStructureException(String message) {
        super(message);
    }
}
