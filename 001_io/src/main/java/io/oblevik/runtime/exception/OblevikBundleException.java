package io.oblevik.runtime.exception;

/**
 * Thrown when a bundle (the model.value tree) is used in a way its definition does not allow.
 */
public class OblevikBundleException extends OblevikRuntimeException {

    private static final long serialVersionUID = 1L;

    public OblevikBundleException(String message) {
        super(message);
    }

}
