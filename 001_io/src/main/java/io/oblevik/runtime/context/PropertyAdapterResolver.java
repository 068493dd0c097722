/*
 * Maps property type codes to adapter factories. getAdapter builds a new adapter on each call, or
 * returns null when no factory is registered.
 */
package io.oblevik.runtime.context;

import io.oblevik.runtime.model.value.Property;

import java.util.HashMap;
import java.util.Map;

/**
 * Resolves property adapters registered by property type code
 */
public class PropertyAdapterResolver{

	/**
	 * Static, so all resolver instances share one registry, including one installed through
	 * AppCtx.setAdapterResolver.
	 */
	private static final Map<String, PropertyAdapterFactory> adapterMap = new HashMap<>();

	public void registerAdapter(String type, PropertyAdapterFactory factory) {
		// Registering the same type again replaces the earlier factory.
		adapterMap.put(type, factory);
	}

	public void unregisterAll() {
		adapterMap.clear();
	}

	public AppCtx getAdapter(final Property property) {
		String type = property.getTypeCode();
		PropertyAdapterFactory factory = adapterMap.get(type);
		if (factory != null) {
			return factory.create(property);
		} else {
			return null;
		}
	}
}
