/*
 * Stores entries in a ConcurrentHashMap until its size reaches maxSize, then ignores further puts;
 * nothing is ever evicted. The open flag is the only gate: put closes it, and setMaxSize reopens
 * it, first clearing every entry when the new limit is below the current size. Reads work the same
 * whether open or closed.
 */
package io.oblevik.runtime.helper.parser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

/**
 * Simple unclimbing cache designed for caching and interning only (without evicting or disposing).
 */
@Slf4j
public class LimitCache<K, V> {

    private static final int DEFAULT_MAX = 256;

    private final Map<K, V> cache;

    private final String name;

    private volatile int maxSize;

    private volatile boolean open = true;

    public LimitCache(String name, int maxSize) {
        this.name = name;
        this.maxSize = maxSize;
        this.cache = new ConcurrentHashMap<>(maxSize);
        log.info("cache created: {}", this);
    }

    public LimitCache(String name) {
        this(name, DEFAULT_MAX);
    }

    public void put(K key, V value) {
        if (open) {
            cache.put(key, value);

            // non-synchronized deviation from max size is possible
            if (size() >= maxSize) {
                // With maxSize 2, the second distinct key brings the size to 2 and closes the
                // cache, so a third key is silently dropped.
                open = false;
            }
        }
    }

    public V get(K key) {
        return cache.get(key);
    }

    public int size() {
        return cache.size();
    }

    public boolean isOpen() {
        return open;
    }

    public String getName() {
        return name;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        // Raising the limit, or lowering it to at least the current size, keeps the existing
        // entries.
        if (maxSize < size()) {
            cache.clear();
        }

        this.maxSize = maxSize;
        open = true;
        log.info("cache modified: {}", this);
    }

    @Override
    public String toString() {
        return "LimitCache[" + name + ": use=" + size() + "/" + maxSize + ", open=" + open + "]";
    }
}
