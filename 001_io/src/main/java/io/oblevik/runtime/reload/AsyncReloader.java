/*
 * Runs parameter reloads and hot-swaps off the caller's thread on a fixed-size pool. Reload tasks
 * hand a cache key to the initializer, and hot-swap tasks hand a prepared-cache id to a
 * HotSwapReloader built from the engine. Callers should call close or shutDown once at the end so
 * queued work can drain.
 */
package io.oblevik.runtime.reload;

import io.oblevik.runtime.core.OblevikEngine;
import io.oblevik.runtime.dev.DevModeProvider;
import io.oblevik.runtime.prefetch.Initializer;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AsyncReloader {
    private static final int DEFAULT_QUEUE_SIZE = 512;

    private final Initializer parameterInitializer;
    private final ThreadPoolExecutor executor;
    private final HotSwapReloader hotSwapReloader;

    public AsyncReloader(Initializer parameterInitializer, int threadPoolSize, OblevikEngine engine, DevModeProvider devModeProvider, String devModeUser) {
        this.parameterInitializer = parameterInitializer;
        hotSwapReloader = new HotSwapReloader(engine, devModeProvider, devModeUser);
        // Core and maximum sizes match, so the pool stays at threadPoolSize threads; at most that
        // many tasks run and 512 more wait, and any further submission is dropped without an
        // error.
        executor = new ThreadPoolExecutor(threadPoolSize, threadPoolSize,
                0L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(DEFAULT_QUEUE_SIZE),
                new ThreadPoolExecutor.DiscardPolicy());
    }

    public void submitForReload(String cacheKey) {
        executor.submit(() -> reload(cacheKey));
    }

    public void submitForHotswap(int prepCacheKey) {
        executor.submit(() -> hotswap(prepCacheKey));
    }

    public long getCompletedTaskCount() {
        return executor.getCompletedTaskCount();
    }

    public void close() {
        log.info("closing reloader thread pool: {}", executor);
        shutDown();
    }

    private void reload(String cacheKey) {
        parameterInitializer.initialize(cacheKey);
    }

    private void hotswap(int prepCacheKey) {
        hotSwapReloader.hotswap(prepCacheKey);
    }

    public void shutDown() {
        executor.shutdown();
        try {
            // Queued and running tasks get up to 30 seconds to finish; after that running ones are
            // interrupted and the rest are discarded.
            if (!executor.awaitTermination(30, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            log.error("waiting for executor shutdown was interrupted", e);
            // Restores the interrupt flag so the caller still sees the interruption.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public String toString() {
        return "AsyncReloader[" + executor + "]";
    }
}
