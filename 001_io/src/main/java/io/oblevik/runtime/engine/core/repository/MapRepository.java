package io.oblevik.runtime.engine.core.repository;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Repository of named items held in a map.
 */
public class MapRepository<T> implements Repository<T> {

    private final Map<String, T> items = new ConcurrentHashMap<>();

    @Override
    public void register(String name, T item) {
        items.put(name, item);
    }

    @Override
    public Map<String, T> registeredItems() {
        return Collections.unmodifiableMap(items);
    }

    @Override
    public void registerAll(Map<String, T> items) {
        this.items.putAll(items);
    }

    /**
     * @return the item registered under the name, or null
     */
    public T get(String name) {
        return name != null ? items.get(name) : null;
    }
}
