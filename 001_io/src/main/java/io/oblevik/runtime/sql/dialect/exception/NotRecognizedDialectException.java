package io.oblevik.runtime.sql.dialect.exception;

import io.oblevik.runtime.exception.OblevikRuntimeException;

/**
 * Exception for not recognized dialect from jdbc url
 */
public class NotRecognizedDialectException extends OblevikRuntimeException {

    /**
     * The message lists every supported dialect string.
     */
    public NotRecognizedDialectException(String message) {
        super(message);
    }
}
