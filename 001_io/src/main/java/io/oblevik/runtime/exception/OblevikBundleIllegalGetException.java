package io.oblevik.runtime.exception;

import io.oblevik.runtime.model.value.Property;

/**
 * Thrown when a property is read as a type it cannot give.
 */
public class OblevikBundleIllegalGetException extends OblevikBundleException {

    private static final long serialVersionUID = 1L;

    public OblevikBundleIllegalGetException(String requestedType, Property property) {
        super("Getting " + requestedType + " not allowed for this property "
                + OblevikBundleUsageException.describe(property));
    }

}
