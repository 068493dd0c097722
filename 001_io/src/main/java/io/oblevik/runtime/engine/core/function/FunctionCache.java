package io.oblevik.runtime.engine.core.function;

import io.oblevik.runtime.engine.core.prepared.CacheEntry;

import java.util.List;

/**
 * Cache of loaded functions, keyed by the uid they were called with.
 */
public interface FunctionCache {

    void put(String key, Function function);

    Function get(String key);

    void invalidate(String key);

    List<CacheEntry<Function>> list();
}
