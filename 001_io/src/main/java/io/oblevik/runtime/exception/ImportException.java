package io.oblevik.runtime.exception;

/**
 * Thrown when a snapshot or an XML import file cannot be read or validated.
 */
public class ImportException extends OblevikRuntimeException {

    private static final long serialVersionUID = 1L;

    public ImportException(String message) {
        super(message);
    }

    public ImportException(String message, Throwable cause) {
        super(message, cause);
    }

}
