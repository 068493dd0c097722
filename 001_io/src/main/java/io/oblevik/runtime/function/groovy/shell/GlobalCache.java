/*
 * Thread-safe in-memory GroovyCache keyed by implementation id; a put for an existing id replaces
 * the entry.
 */
package io.oblevik.runtime.function.groovy.shell;

import io.oblevik.runtime.model.GroovyFunction;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

public class GlobalCache implements GroovyCache{

    @Getter
    private final Map<Integer, CompiledGroovyFunction> cache;

    public GlobalCache() {
        this.cache = new ConcurrentHashMap<>();
    }

    @Override
    public CompiledGroovyFunction get(GroovyFunction key) {
        return this.cache.get(key.getImplId());
    }

    @Override
    public void put(GroovyFunction key, CompiledGroovyFunction function) {
        this.cache.put(key.getImplId(), function);
    }

    /**
     * Clearing forces recompilation and a new logger on each function's next evaluation.
     */
    public void clear() {
        this.cache.clear();
    }
}
