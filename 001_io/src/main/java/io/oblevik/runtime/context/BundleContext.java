/*
 * Minimal context over a Property. get() passes the path unchanged to property.get and converts
 * the result: value properties give their holder's value, collections become
 * BundleCollectionAdapter, and everything else is wrapped as another BundleContext.
 */
package io.oblevik.runtime.context;

import io.oblevik.runtime.core.OblevikSubContext;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.model.value.CollectionProperty;
import io.oblevik.runtime.model.value.Property;
import io.oblevik.runtime.model.value.ValueProperty;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class BundleContext extends OblevikSubContext {

	private final Property property;

	@Override
	public Object get(final String path) {
		Property p = property.get(path);
		if (p instanceof ValueProperty) {
			ValueHolder holder = p.getHolder();
			return holder != null ? holder.getValue() : null;
		} else if (p instanceof CollectionProperty) {
			return new BundleCollectionAdapter((CollectionProperty)p);
		} else {
			// Also reached when property.get returns null, because instanceof fails; the result is
			// then a BundleContext around null.
			return new BundleContext(p);
		}
	}

	/**
	 * @return Bundle object
	 */
	public Property bundle() {
		return property;
	}
}
