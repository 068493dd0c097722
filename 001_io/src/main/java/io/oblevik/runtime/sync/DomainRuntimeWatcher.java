/*
 * Each pass lets the domain cache manager run its own watch step, then has it invalidate tree
 * version caches older than the lifespan taken from the configuration.
 */
package io.oblevik.runtime.sync;

import io.oblevik.runtime.core.domain.WatcherDomainCacheManager;

/**
 * Domain runtime watcher
 */
public class DomainRuntimeWatcher extends BaseWatcher {


    private final WatcherDomainCacheManager cacheManager;

    public DomainRuntimeWatcher(WatcherDomainCacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    @Override
    protected String getWatcherName() {
        return "domain-watcher";
    }

    @Override
    public void doWatch() {
        log.debug("starting domain watcher");

        cacheManager.doWatch();

        // invalidate tree version caches older than the configured lifespan
        DomainWatcherConfig domainWatcherConfig = (DomainWatcherConfig) getConfig();
        cacheManager.invalidateTreeVersionCachesAfter(domainWatcherConfig.getTreeLifespanTime(), domainWatcherConfig.getTreeLifespanTimeUnit());

        log.debug("domain watcher finished");
    }
}
