package io.oblevik.runtime.exception;

import io.oblevik.runtime.model.value.Property;

/**
 * Thrown when an operation is not allowed for the kind of the given property.
 */
public class OblevikBundleUsageException extends OblevikBundleException {

    private static final long serialVersionUID = 1L;

    public OblevikBundleUsageException(String message, Property property) {
        super(message + " " + describe(property));
    }

    static String describe(Property property) {
        if (property == null) {
            return "[property: null]";
        }
        return "[property: " + property.getPath() + ", type: " + property.getTypeCode() + "]";
    }

}
