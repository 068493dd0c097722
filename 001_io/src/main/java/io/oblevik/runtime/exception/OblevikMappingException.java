package io.oblevik.runtime.exception;

/**
 * Thrown when a bundle mapping (for example a table name) is not valid.
 */
public class OblevikMappingException extends OblevikRuntimeException {

    private static final long serialVersionUID = 1L;

    public OblevikMappingException(String message) {
        super(message);
    }

}
