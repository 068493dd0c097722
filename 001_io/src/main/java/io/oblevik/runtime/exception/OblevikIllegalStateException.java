package io.oblevik.runtime.exception;

/**
 * Thrown when an internal invariant of the runtime does not hold.
 */
public class OblevikIllegalStateException extends OblevikRuntimeException {

    private static final long serialVersionUID = 1L;

    public OblevikIllegalStateException(String message) {
        super(message);
    }

}
