/*
 * Holds parameter definitions by pid and refuses any that carry entries, so it stores only
 * definitions without entries.
 */
package io.oblevik.runtime.sync;

import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.model.Parameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PidCache {
    private final Map<Integer, Parameter> map = new ConcurrentHashMap<>();

    public void set(int pid, Parameter def)
    {
        // Any non-empty entry list throws, so a full parameter never reaches the map.
        if(!def.getEntries().isEmpty())
            throw new OblevikRuntimeException("Assert failed: trying to store full parameter in def cache: " + def);

        map.put(pid, def);
    }


    public Parameter get(int pid) {
        return map.get(pid);
    }
}
