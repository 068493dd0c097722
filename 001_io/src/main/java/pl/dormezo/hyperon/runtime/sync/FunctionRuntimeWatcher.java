/*
 * Keeps the function cache in line with stored functions by giving RuntimeWatcher both the cached
 * and the stored last-update times. Stored times come from MpFunctionProvider and cached ones from
 * the FunctionCache entries. Invalidating a function also drops its compiled Groovy form held by
 * GroovyFunctionInvoker, while reload does nothing here.
 */
package pl.dormezo.hyperon.runtime.sync;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.tordetra.engine.core.function.Function;
import org.tordetra.engine.core.function.FunctionCache;
import org.tordetra.engine.core.prepared.CacheEntry;

import pl.dormezo.hyperon.runtime.invoker.GroovyFunctionInvoker;
import pl.dormezo.hyperon.runtime.prefetch.Initializer;
import pl.dormezo.hyperon.runtime.provider.MpFunctionProvider;
import pl.dormezo.hyperon.runtime.sync.event.ElementType;

/**
 * Watcher keeps in sync MppFunction cache by check "last update" of functions.
 *
 */
public class FunctionRuntimeWatcher extends RuntimeWatcher {

    private final MpFunctionProvider provider;

    private final FunctionCache cache;

    private final GroovyFunctionInvoker groovyFunctionInvoker;

    private final Initializer initializer;

    public FunctionRuntimeWatcher(MpFunctionProvider provider, FunctionCache cache, GroovyFunctionInvoker groovyFunctionInvoker, Initializer initializer) {
        this.provider = provider;
        this.cache = cache;
        this.groovyFunctionInvoker = groovyFunctionInvoker;
        this.initializer = initializer;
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
            // Every cache value must be the runtime model Function, which carries the id and last
            // update; any other Function type throws ClassCastException.
            pl.dormezo.hyperon.runtime.model.Function f = (pl.dormezo.hyperon.runtime.model.Function) entry.getValue();
            result.add(new Trackable(f.getId(), key, f.getLastupdate()));
        }
        return result;
    }

    @Override
    public void invalidate(int id) {
        // Clears the cached function and then the compiled Groovy entry for the same id, which the
        // invoker keeps apart from the cache.
        RuntimeWatcherHelper.invalidateFunction(cache, id);
        invalidateCompileCache(id);
    }

    @Override
    public void reload(int id) {
        //noop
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

    private void invalidateCompileCache(int functionId) {
        groovyFunctionInvoker.invalidate(functionId);
    }
}
