/*
 * Declares a string-keyed cache of prepared parameters, removable by key, by pid or wholesale,
 * with lookup of the key for a pid.
 */
package io.oblevik.runtime.engine.core.prepared;

import java.util.List;

/**
 * Cache of prepared parameters.
 */
public interface PreparedParamCache {

    void put(String key, PreparedParameter parameter);

    PreparedParameter get(String key);

    void invalidate(String key);

    void invalidate(int pid);

    void invalidate();

    List<CacheEntry<PreparedParameter>> list();

    String findKey(int pid);

    int size();

}
