/*
 * Drops the first function-cache entry whose function has the given id, unless that function is a
 * PropFunction, and returns the dropped function.
 */
package io.oblevik.runtime.sync;

import io.oblevik.runtime.engine.core.function.Function;
import io.oblevik.runtime.engine.core.function.FunctionCache;
import io.oblevik.runtime.engine.core.prepared.CacheEntry;
import io.oblevik.runtime.model.PropFunction;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class RuntimeWatcherHelper {

    /**
     * The class is abstract and its only constructor throws, so it cannot be instantiated.
     */
    private RuntimeWatcherHelper() {
        throw new UnsupportedOperationException("util class");
    }

    /**
     * @return the function whose cache entry was dropped, or null when none was
     */
    public static io.oblevik.runtime.model.Function invalidateFunction(FunctionCache cache, int id) {
        log.debug("invalidating fc for fid: {}", id);
        io.oblevik.runtime.model.Function found = null;
        // The search stops at the first id match, so a PropFunction with that id ends it with
        // nothing invalidated and null returned.
        for (CacheEntry<Function> entry : cache.list()) {
            // Every cache value is cast to the model Function type to read its id.
            io.oblevik.runtime.model.Function f = (io.oblevik.runtime.model.Function) entry.getValue();
            if (f.getId() == id) {
                if (!(f instanceof PropFunction)) {
                    String key = entry.getKey();
                    cache.invalidate(key);
                    log.debug("found and invalidated: [{}] -> {}", key, f);
                    found = f;
                }
                break;
            }
        }
        if (found == null) {
            log.debug("f not found in fc");
        }
        return found;
    }
}
