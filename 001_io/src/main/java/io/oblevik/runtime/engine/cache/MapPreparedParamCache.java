package io.oblevik.runtime.engine.cache;

import io.oblevik.runtime.engine.core.prepared.CacheEntry;
import io.oblevik.runtime.engine.core.prepared.PreparedParamCache;
import io.oblevik.runtime.engine.core.prepared.PreparedParameter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Prepared parameters by the uid they were asked for. Entries that are removed or replaced are closed.
 */
public class MapPreparedParamCache implements PreparedParamCache {

    private final Map<String, PreparedParameter> map = new ConcurrentHashMap<>();

    @Override
    public void put(String key, PreparedParameter parameter) {
        close(map.put(key, parameter), parameter);
    }

    @Override
    public PreparedParameter get(String key) {
        return map.get(key);
    }

    @Override
    public void invalidate(String key) {
        close(map.remove(key), null);
    }

    /**
     * Removes every entry of the parameter with the given id.
     */
    @Override
    public void invalidate(int pid) {
        map.forEach((key, pp) -> {
            if (pp.getId() == pid && map.remove(key, pp)) {
                close(pp, null);
            }
        });
    }

    @Override
    public void invalidate() {
        map.keySet().forEach(this::invalidate);
    }

    @Override
    public List<CacheEntry<PreparedParameter>> list() {
        return map.entrySet().stream()
                .map(e -> new CacheEntry<>(e.getKey(), e.getValue()))
                .toList();
    }

    /**
     * @return the first key whose parameter has the given id, or null
     */
    @Override
    public String findKey(int pid) {
        return map.entrySet().stream()
                .filter(e -> e.getValue().getId() == pid)
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(null);
    }

    @Override
    public int size() {
        return map.size();
    }

    private static void close(PreparedParameter old, PreparedParameter replacement) {
        if (old != null && old != replacement) {
            old.close();
        }
    }
}
