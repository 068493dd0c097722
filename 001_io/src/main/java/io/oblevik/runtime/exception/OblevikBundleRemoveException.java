package io.oblevik.runtime.exception;

import io.oblevik.runtime.model.value.Property;

/**
 * Thrown when a removed subtree holds a property that is still referenced from outside it.
 */
public class OblevikBundleRemoveException extends OblevikBundleException {

    private static final long serialVersionUID = 1L;

    public OblevikBundleRemoveException(Property removed, Property referenced) {
        super("Cannot remove " + OblevikBundleUsageException.describe(removed)
                + ", it contains a property referenced from outside: " + OblevikBundleUsageException.describe(referenced));
    }

}
