package io.oblevik.runtime.exception;

/**
 * Thrown when an input level is given more values than it accepts.
 */
public class InvalidInputLevelsSizeRuntimeException extends OblevikRuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidInputLevelsSizeRuntimeException(String message) {
        super(message);
    }

}
