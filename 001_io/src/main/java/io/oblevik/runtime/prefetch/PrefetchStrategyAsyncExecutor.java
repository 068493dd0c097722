/*
 * Static helper that starts a new thread for each call to run the strategy's prefetch, and returns
 * without waiting for it.
 */
package io.oblevik.runtime.prefetch;

import jakarta.validation.constraints.NotNull;

public final class PrefetchStrategyAsyncExecutor  {

    private PrefetchStrategyAsyncExecutor() {
        throw new UnsupportedOperationException("util class");
    }

    public static void execute(@NotNull PrefetchStrategy strategy) {
        Thread async = new Thread(strategy::prefetch);
        async.start();
    }
}
