/*
 * Keeps the prepared-parameter cache in step with the parameter store by deciding, on each run,
 * whether to do the full cached-versus-fresh comparison inherited from RuntimeWatcher. A sync runs
 * when any of three things holds: the newest session update grew, the newest parameter update
 * grew, or the forced-sync pause has elapsed since the last sync. Slave parameters count as
 * changed when their master was updated after the slave was loaded. That master lookup reads
 * allFresh, which checkPossibleModification fills just before isChanged is called, so it works
 * only inside that call.
 */
package io.oblevik.runtime.sync;

import io.oblevik.runtime.core.datasource.SessionDao;
import io.oblevik.runtime.dev.DevModeProvider;
import io.oblevik.runtime.engine.core.prepared.CacheEntry;
import io.oblevik.runtime.engine.core.prepared.PreparedParamCache;
import io.oblevik.runtime.engine.core.prepared.PreparedParameter;
import io.oblevik.runtime.model.Parameter;
import io.oblevik.runtime.provider.MpParameterProvider;
import io.oblevik.runtime.reload.NopReloader;
import io.oblevik.runtime.reload.Reloader;
import io.oblevik.runtime.sync.event.ElementType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;

public class ParamRuntimeWatcher extends RuntimeWatcher {

    private final MpParameterProvider provider;
    private final PreparedParamCache indexCache;
    /**
     * True only when a DevModeProvider was supplied; this flag is passed to every provider query.
     */
    private final boolean developerMode;
    private final DevModeProvider devModeProvider;
    private final SessionDao sessionDao;
    private final Reloader reloader;
    /**
     * Starts at zero, so the first run sees any session update later than the epoch as new.
     */
    private long sessionTimestamp;
    /**
     * Milliseconds of the last completed sync, used to measure the forced-sync pause.
     */
    private long lastSyncTimestamp;

    public ParamRuntimeWatcher(MpParameterProvider provider, PreparedParamCache indexCache,
                               DevModeProvider devModeProvider, SessionDao sessionDao, Reloader reloader) {
        this.provider = provider;
        this.indexCache = indexCache;
        this.developerMode = devModeProvider != null;
        this.devModeProvider = devModeProvider;
        this.sessionDao = sessionDao;
        // Starting the clock at construction means the first forced sync waits one full pause,
        // even if no sync has run yet.
        this.lastSyncTimestamp = systime();
        this.reloader = reloader;
    }


    public ParamRuntimeWatcher(MpParameterProvider provider, PreparedParamCache indexCache,
                               DevModeProvider devModeProvider, SessionDao sessionDao) {
        // With a NopReloader, invalidateOrReload falls back to whatever that reloader reports as
        // eligible for reload or hotswap.
        this(provider, indexCache, devModeProvider, sessionDao, new NopReloader());
    }

    public ParamRuntimeWatcher(MpParameterProvider provider, PreparedParamCache indexCache) {
        // Without a session DAO the session maximum is always 0, so only parameter updates and the
        // forced pause can start a sync.
        this(provider, indexCache, null, null);
    }

    @Override
    protected String getWatcherName() {
        return "param-watcher";
    }

    @Override
    public void doWatch() {
        if (log.isDebugEnabled()) {
            log.debug("checking cache accuracy, pt={}, st={}", print(timestamp), print(sessionTimestamp));
        }
        boolean sync = false;

        // Both maxima are read before any sync, and they are stored as the new baseline afterwards
        // even when no sync ran.
        long sessionMaxLastUpdate = getSessionMaxLastUpdate();
        lastUpdate = getLastUpdate();


        if(sessionMaxLastUpdate > sessionTimestamp) {
            log.debug("detected new session LU: {}", print(sessionMaxLastUpdate));
            // The dev-mode session cache is dropped as soon as a session change is seen, before
            // the parameter comparison.
            invalidateDevModeCache();

            sync = true;
        }

        if (possibleModification()) {
                log.debug("detected new parameter LU: {}", print(lastUpdate));
                sync = true;
        }


        if(shouldForceCacheSync()) {
            log.debug("forcing cache sync, last sync: {}", print(lastSyncTimestamp));
            sync = true;
        }

        if (sync) {
            checkPossibleModification();
            lastSyncTimestamp = systime();
        }


        // The baseline moves even when no sync ran, so an unchanged maximum stays quiet on the
        // next run.
        timestamp = lastUpdate;
        sessionTimestamp = sessionMaxLastUpdate;
        if (log.isDebugEnabled()) {
            log.debug("checking cache accuracy finished, pt={}, st={}", print(timestamp), print(sessionTimestamp));
        }
    }




    private long getSessionMaxLastUpdate() {
        Date maxLastUpdate = sessionDao != null ? sessionDao.getMaxLastUpdate() : null;
        // Returns 0 when there is no DAO or the DAO returns no date.
        return maxLastUpdate != null ? maxLastUpdate.getTime() : 0;
    }

    @Override
    public Date getLastUpdate() {
        return provider.getLastUpdate(developerMode);
    }

    @Override
    public List<Trackable> getAllLastUpdates() {
        return provider.getAllLastUpdates(developerMode);
    }

    /**
     * Cache entries whose value is null or whose metadata is null are skipped, so they are never
     * compared or invalidated here.
     */
    @Override
    public List<Trackable> getAllCached() {
        List<CacheEntry<PreparedParameter>> all = indexCache.list();
        log.trace("fetched {} parameters from cache", all.size());
        List<Trackable> result = new ArrayList<>(all.size());
        for (CacheEntry<PreparedParameter> entry : all) {
            String key = entry.getKey();
            getMetadata(entry.getValue())
                    .map(metadata -> new Trackable(metadata.getId(), key, metadata.getLastUpdate()))
                    .ifPresent(result::add);
        }
        return result;
    }

    @Override
    boolean isChanged(Trackable cached, Trackable fresh) {
        // Equal timestamps can still count as a change when the master check fires.
        return super.isChanged(cached, fresh) || isMasterChanged(cached);
    }

    private boolean isMasterChanged(Trackable cached) {
        // A parameter no longer in the cache counts as changed, and a non-slave never triggers
        // this check.
        return getCachedParameter(cached)
                .map(cachedParam -> cachedParam.isSlave() && wasMasterModifiedAfterSlaveWasLoaded(cachedParam))
                .orElse(true);
    }

    private Optional<Parameter> getCachedParameter(Trackable cached) {
        // The Trackable's code holds the cache key set in getAllCached.
        return getMetadata(indexCache.get(cached.getCode()));
    }

    private boolean wasMasterModifiedAfterSlaveWasLoaded(Parameter slave) {
        log.debug("check if master was updated after slave was loaded: {}", slave);
        int mid = slave.getMid();

        // A positive master id is looked up by id; a master that is missing from the fresh list is
        // treated as deleted.
        if(mid > 0) {
            Trackable master = findDbParam(mid);
            log.debug("found master: {}", master);
            if(master == null) { //when deleted
                log.info("master with pid={} not found, invalidating slave: {}", mid, slave);
                return true;
            }
            if(masterUpdatedAfterSlaveLoaded(master, slave)) {
                log.info("master with pid={} modified after slave was loaded, invalidating slave: {}", mid, slave);
                return true;
            }
        }

        // This name-based check runs even after the id check passed, and a name with no dated row
        // also counts as changed.
        Trackable master = findDbParamWithMaxLastUpdate(slave.getMasterName());
        if(master == null || master.getLastUpdate().getTime() > slave.getLoadedAtMillis()) {
            log.info("found master modified after slave was loaded: {} / {}", master, slave);
            return true;
        }

        return false;
    }

    private Trackable findDbParam(int pid) {
        // Linear scan of the fresh list; only valid while a sync is running.
        return allFresh.stream().filter(p -> p.getId() == pid).findFirst().orElse(null);
    }

    private Trackable findDbParamWithMaxLastUpdate(String name) {
        // Several rows may share a name; the newest last update decides, and a row without one
        // is passed over.
        return allFresh.stream().filter(p -> p.getCode().equals(name))
                .filter(p -> p.getLastUpdate() != null)
                .max(Comparator.comparing(p -> p.getLastUpdate().getTime())).orElse(null);
    }

    private boolean masterUpdatedAfterSlaveLoaded(Trackable master, Parameter slave) {

        Date masterLastUpdate = master.getLastUpdate();
        Date slaveLoadedAt = slave.getLoadedAt();
        if(log.isTraceEnabled())
            log.trace("master LU: {}, slave LA: {}", print(masterLastUpdate), print(slaveLoadedAt));

        // Strictly later: a master updated in the same millisecond the slave was loaded does not
        // invalidate it.
        return masterLastUpdate.getTime() > slaveLoadedAt.getTime();
    }

    private Optional<Parameter> getMetadata(PreparedParameter parameter) {
        return Optional.ofNullable(parameter).map(PreparedParameter::getMetadata);
    }

    @Override
    public void invalidate(int id) {
        indexCache.invalidate(id);
    }

    @Override
    public void invalidateOrReload(int id) {
        // Eligible parameters are either hotswapped in place without invalidation, or invalidated
        // and then reloaded; all others are only invalidated.
        if (reloader.isEligibleForReload(id)) {
                if(reloader.isEligibleForHotswap(id)) {
                    log.info("parameter {} - async reload + hotswap", id);
                    reloader.hotswapParameter(id);
                }
                else {
                    log.info("parameter {} - invalidate + async reload", id);
                    invalidate(id);
                    reloader.reloadParameter(id);
                }

        } else {
            log.info("parameter {} - invalidate", id);
            invalidate(id);
        }
    }

    @Override
    public ElementType getElementType() {
        return ElementType.PARAMETER;
    }


    private long systime() {
        return System.currentTimeMillis();
    }

    private boolean shouldForceCacheSync() {
        // Example: last sync at 10_000 ms, pause 60_000, now 70_001 gives 60_001 > 60_000, so the
        // sync is forced.
        return (systime() - lastSyncTimestamp) > config.getForcePauseMillis();
    }

    private void invalidateDevModeCache() {
        if(devModeProvider != null)
            devModeProvider.invalidateSessionCache();
    }
}
