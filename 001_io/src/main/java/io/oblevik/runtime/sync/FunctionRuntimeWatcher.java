/*
 * Connects the function cache and function provider to the generic RuntimeWatcher. getAllCached
 * turns each cache entry into a Trackable of function id, cache key and last update time. The
 * provider supplies the overall and per-function last update times. Invalidating an id removes the
 * function from the cache and then drops the Groovy compiled code for that function's
 * implementation id, in that order, since the removed function is what yields the implementation
 * id.
 */
package io.oblevik.runtime.sync;

import io.oblevik.runtime.engine.core.function.Function;
import io.oblevik.runtime.engine.core.function.FunctionCache;
import io.oblevik.runtime.engine.core.prepared.CacheEntry;
import io.oblevik.runtime.invoker.GroovyFunctionInvoker;
import io.oblevik.runtime.provider.MpFunctionProvider;
import io.oblevik.runtime.sync.event.ElementType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Function runtime watcher.
 */
public class FunctionRuntimeWatcher extends RuntimeWatcher {

    private final MpFunctionProvider provider;
    private final FunctionCache cache;
    private final GroovyFunctionInvoker groovyFunctionInvoker;

    public FunctionRuntimeWatcher(MpFunctionProvider provider,  FunctionCache cache, GroovyFunctionInvoker groovyFunctionInvoker) {
        this.provider = provider;
        this.cache = cache;
        this.groovyFunctionInvoker = groovyFunctionInvoker;
    }

    @Override
    protected String getWatcherName() {
        return "function-watcher";
    }

    @Override
    public List<Trackable> getAllCached() {
        List<CacheEntry<Function>> all = cache.list();
        log.trace("fetched {} functions from cache", all.size());

        List<Trackable> result = new ArrayList<>(all.size());
        for (CacheEntry<Function> entry : all) {
            String key = entry.getKey();
            // Each cached value is cast to the model Function; an entry of any other type throws
            // ClassCastException.
            io.oblevik.runtime.model.Function f = (io.oblevik.runtime.model.Function) entry.getValue();
            result.add(new Trackable(f.getId(), key, f.getLastupdate()));
        }
        return result;
    }

    @Override
    public void invalidate(int id) {
        io.oblevik.runtime.model.Function f = RuntimeWatcherHelper.invalidateFunction(cache, id);
        // When the helper returns no function, there is no implementation id, so the compile cache
        // is left as it is.
        if (f != null) {
            invalidateCompileCache(f.getImplId());
        }
    }

    @Override
    public void invalidateOrReload(int id) {
        // Only invalidates; nothing is reloaded here.
        invalidate(id);
    }

    @Override
    public Date getLastUpdate() {
        return provider.getLastUpdate();
    }

    @Override
    public List<Trackable> getAllLastUpdates() {
        return provider.getAllLastUpdates();
    }

    @Override
    public ElementType getElementType() {
        return ElementType.FUNCTION;
    }

    // The compile cache is keyed by implementation id, which the dropped function gives.
    private void invalidateCompileCache(int implId) {
        groovyFunctionInvoker.invalidate(implId);
    }
}
