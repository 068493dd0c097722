/*
 * Base for type-specific AppCtx subclasses, which AppCtx.of returns when a factory is registered
 * for the property's type code. Subclasses decide per path in handle(String) and fall back to
 * standardGet.
 */
package io.oblevik.runtime.context;

import io.oblevik.runtime.model.value.Property;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class for custom adapters of a Property, created via PropertyAdapterFactory
 */
public abstract class PropertyAdapter extends AppCtx {

	public PropertyAdapter(final Property property) {
		super(property);
	}

	/**
	 * The get() calls with a non-blank path are handled with the handle() method; a blank path returns this adapter
	 */
	@Override
	public Object get(String path) {
		if (StringUtils.isBlank(path)) {
			return this;
		} else {
			// Resolves to the abstract handle(String), not the inherited handle(Object), because
			// path is statically a String.
			return this.handle(path);
		}
	}

	/**
	 * This get() call will provide default behavior in handle() method
	 */
	public Object standardGet(final String path) {
		// The plain wrapper has adapter checking off, so it resolves through find() instead of
		// returning to this adapter.
		return new AppCtx(property, false).adhoc(this).get(path);
	}

	/**
	 * In this class all get() calls with non-empty path are executed
	 * Typically the method should check for custom methods and call standardGet() if a call with default behavior is to be executed
	 */
	protected abstract Object handle(String path);

}
