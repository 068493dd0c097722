/*
 * Keeps the schedule provider's cached data in line with the database: the cache is loaded once at
 * start, then each watch pass computes a fresh hash and reloads only when it differs from the hash
 * the provider holds.
 */
package io.oblevik.runtime.sync;

import io.oblevik.runtime.provider.MpScheduleProvider;

public class ScheduleRuntimeWatcher extends BaseWatcher {

    private final MpScheduleProvider provider;

    public ScheduleRuntimeWatcher(MpScheduleProvider provider) {
        this.provider = provider;
    }

    @Override
    protected void initWatcher() {
        provider.reload();
    }

    @Override
    public void doWatch() {
        log.debug("checking schedule cache");
        // check for modifications
        int hash = provider.computeHash();
        log.debug("computed hash:{}", hash);
        // Any difference triggers a reload, not only a larger value, because hashes carry no
        // order.
        if (hash != provider.hash()) {
            log.debug("discovered hash change: local={}, database={}", provider.hash(), hash);
            // force reload from database
            provider.reload();
        }
        log.debug("checking schedule cache finished");
    }

    @Override
    protected String getWatcherName() {
        return "schedule-watcher";
    }

}
