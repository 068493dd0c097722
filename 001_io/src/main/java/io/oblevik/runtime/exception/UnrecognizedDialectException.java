package io.oblevik.runtime.exception;

/**
 * Thrown when a dialect object, name or class is not known or cannot be created.
 */
public class UnrecognizedDialectException extends OblevikRuntimeException {

    private static final long serialVersionUID = 1L;

    public UnrecognizedDialectException(Object dialect) {
        super("Unrecognized dialect: " + dialect);
    }

    public UnrecognizedDialectException(Object dialect, Throwable cause) {
        super("Unrecognized dialect: " + dialect, cause);
    }

}
