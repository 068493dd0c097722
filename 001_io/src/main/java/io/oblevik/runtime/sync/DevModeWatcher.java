/*
 * Polls the dev-mode provider for the latest session update time and invalidates the session cache
 * when that time has moved forward. The last seen time is kept in timestamp, so a cache is
 * invalidated once per newer update. The first non-null time always triggers an invalidation.
 */
package io.oblevik.runtime.sync;

import io.oblevik.runtime.dev.DevModeProvider;

import java.util.Date;

/**
 * DevMode watcher.
 */
public class DevModeWatcher extends BaseWatcher implements Runnable {

    private final DevModeProvider provider;
    private Date timestamp;

    public DevModeWatcher(DevModeProvider provider) {
        this.provider = provider;
    }

    @Override
    public void doWatch() {
        log.debug("starting developer mode watcher action");
        Date maxLastUpdate = provider.getSessionMaxLastUpdate();
        if (log.isDebugEnabled()) {
            log.debug("fetched max last update:{}", print(maxLastUpdate));
        }

        if (possibleModification(maxLastUpdate)) {
            if (log.isDebugEnabled()) {
                log.debug("checking possible modification, newer last update: {}", print(maxLastUpdate));
            }
            provider.invalidateSessionCache();

            // timestamp cannot be null or smaller than existing
            timestamp = maxLastUpdate;
            if (log.isDebugEnabled()) {
                log.debug("last update set to: {}", print(timestamp));
            }
        }
        log.debug("developer mode watcher action finished");
    }

    @Override
    protected String getWatcherName() {
        return "devmode-watcher";
    }

    private boolean possibleModification(Date lastUpdate) {
        // A null time never counts; otherwise it must be strictly later, e.g. with timestamp at
        // 1000 ms, 1000 does not trigger and 1001 does.
        return lastUpdate != null && (timestamp == null || lastUpdate.getTime() > timestamp.getTime());
    }
}
