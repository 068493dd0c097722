/*
 * Unchecked base of the runtime's exceptions; subclasses pass a message, and optionally a cause,
 * straight to RuntimeException.
 */
package io.oblevik.runtime.exception;

/**
 * Root unchecked exception of the runtime library.
 */
public class OblevikRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public OblevikRuntimeException(String message) {
        super(message);
    }

    public OblevikRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

}
