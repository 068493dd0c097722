/*
 * Creates the PropertyAdapter for a property of a registered type.
 */
package io.oblevik.runtime.context;

import io.oblevik.runtime.model.value.Property;

@FunctionalInterface
public interface PropertyAdapterFactory {

	PropertyAdapter create(final Property property);

}
