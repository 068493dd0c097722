/*
 * Resolves function uids through a read-through cache. A cache hit is returned at once; on a miss
 * the repositories are asked in list order, and the first non-null function is stored in the cache
 * under the uid and returned.
 */
package io.oblevik.runtime.engine.core.function;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Takes functions from the cache, otherwise from the first repository (in their order) that knows them,
 * and caches what it loads.
 */
@Slf4j
public class DefaultFunctionProvider implements FunctionProvider {

    private final FunctionCache cache;

    private final List<FunctionRepository> repositories;

    public DefaultFunctionProvider(FunctionCache cache, List<FunctionRepository> repositories) {
        this.cache = cache;
        // List.copyOf takes an unmodifiable snapshot, so later changes to the caller's list do not
        // change the search order, and a null repository fails here.
        this.repositories = List.copyOf(repositories);
    }

    @Override
    public Function getFunction(String uid) {
        Function function = cache.get(uid);
        if (function == null) {
            function = load(uid);
            cache.put(uid, function);
        }
        return function;
    }

    private Function load(String uid) {
        for (FunctionRepository repository : repositories) {
            Function function = repository.loadFunction(uid);
            if (function != null) {
                log.debug("loaded function {} from {}", uid, repository);
                return function;
            }
        }
        // Nothing is cached on this path, so an unknown uid searches every repository again on
        // each call.
        throw new UnknownFunctionException(uid);
    }
}
