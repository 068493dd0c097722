/*
 * Keeps functions in a ConcurrentHashMap, so threads can put, read and drop entries concurrently;
 * an entry leaves only through invalidate.
 */
package io.oblevik.runtime.engine.cache;

import io.oblevik.runtime.engine.core.function.Function;
import io.oblevik.runtime.engine.core.function.FunctionCache;
import io.oblevik.runtime.engine.core.prepared.CacheEntry;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Functions by the uid they were called with.
 */
public class MapFunctionCache implements FunctionCache {

    /**
     * ConcurrentHashMap rejects null keys and values, so put with either throws
     * NullPointerException.
     */
    private final Map<String, Function> map = new ConcurrentHashMap<>();

    @Override
    public void put(String key, Function function) {
        map.put(key, function);
    }

    @Override
    public Function get(String key) {
        return map.get(key);
    }

    @Override
    public void invalidate(String key) {
        map.remove(key);
    }

    @Override
    public List<CacheEntry<Function>> list() {
        // Returns a new list of the entries; it is only weakly consistent with changes made while
        // it is being built.
        return map.entrySet().stream()
                .map(e -> new CacheEntry<>(e.getKey(), e.getValue()))
                .toList();
    }
}
