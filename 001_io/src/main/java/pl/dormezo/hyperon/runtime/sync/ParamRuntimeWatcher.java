/*
 * Keeps the prepared parameter cache in line with stored parameters. On each tick doWatch compares
 * the newest session change and the newest parameter change with the values seen last time, and it
 * also forces a sync once the configured pause has passed; any of the three runs
 * checkPossibleModification from RuntimeWatcher. The overridden isChanged also marks a cached
 * slave stale when its master changed after the slave was loaded, using the inherited allFresh
 * list. Invalidation goes to the index cache and reloads go to the Reloader.
 */
package pl.dormezo.hyperon.runtime.sync;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.tordetra.engine.core.prepared.CacheEntry;
import org.tordetra.engine.core.prepared.PreparedParamCache;
import org.tordetra.engine.core.prepared.PreparedParameter;

import pl.dormezo.hyperon.runtime.dao.SessionJdbcDao;
import pl.dormezo.hyperon.runtime.dev.DevModeProvider;
import pl.dormezo.hyperon.runtime.model.Parameter;
import pl.dormezo.hyperon.runtime.provider.MpParameterProvider;
import pl.dormezo.hyperon.runtime.reload.NopReloader;
import pl.dormezo.hyperon.runtime.reload.Reloader;
import pl.dormezo.hyperon.runtime.sync.event.ElementType;

/**
 * Watcher keeps in sync Dictionary Param Index cache by check "last update" of parameters.
 */
public class ParamRuntimeWatcher extends RuntimeWatcher {

    private final MpParameterProvider provider;

    private final PreparedParamCache indexCache;

    /**
     * Dev mode is on exactly when a DevModeProvider was given; the flag is passed to both provider
     * queries.
     */
    private final boolean developerMode;

    private final DevModeProvider devModeProvider;

    private final SessionJdbcDao sessionDao;

    private final Reloader reloader;

    /** UTC */
    private long sessionTimestamp;

    /**
     * Starts at construction time, so the first forced sync waits a full force pause.
     */
    private long lastSyncTimestamp;

    public ParamRuntimeWatcher(MpParameterProvider provider, PreparedParamCache indexCache, DevModeProvider devModeProvider, SessionJdbcDao sessionDao, Reloader reloader) {
        this.provider = provider;
        this.indexCache = indexCache;
        this.developerMode = devModeProvider != null;
        this.devModeProvider = devModeProvider;
        this.sessionDao = sessionDao;
        this.lastSyncTimestamp = systime();
        this.reloader = reloader;
    }

    public ParamRuntimeWatcher(MpParameterProvider provider, PreparedParamCache indexCache, DevModeProvider devModeProvider, SessionJdbcDao sessionDao) {
        this(provider, indexCache, devModeProvider, sessionDao, new NopReloader());
    }

    public ParamRuntimeWatcher(MpParameterProvider provider, PreparedParamCache indexCache) {
        // Passing null for both turns off dev mode and makes the session check read zero.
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
        // a changed session triggers a full sync of the parameters
        long sessionMaxLastUpdate = getSessionMaxLastUpdate();
        // Written to the inherited lastUpdate field before the checks, and copied into timestamp
        // at the end whether or not a sync ran.
        lastUpdate = getLastUpdate();

        boolean sync = false;

        // sessionTimestamp starts at 0, so the first tick with any session last update syncs; with
        // no session DAO the value is always 0 and this never fires.
        if (sessionMaxLastUpdate > sessionTimestamp) {
            log.debug("detected new session LU: {}", print(sessionMaxLastUpdate));
            invalidateDevModeCache();
            sync = true;
        }

        if (possibleModification()) {
            log.debug("detected new parameter LU: {}", print(lastUpdate));
            sync = true;
        }

        if (shouldForceCacheSync()) {
            log.debug("forcing cache sync, last sync: {}", print(lastSyncTimestamp));
            sync = true;
        }

        // A single sync runs however many triggers fired, and only then is the force-sync clock
        // reset.
        if (sync) {
            checkPossibleModification();
            lastSyncTimestamp = systime();
        }

        timestamp = lastUpdate;
        sessionTimestamp = sessionMaxLastUpdate;

        if (log.isDebugEnabled()) {
            log.debug("checking cache accuracy finished, pt={}, st={}", print(timestamp), print(sessionTimestamp));
        }
    }

    private long getSessionMaxLastUpdate() {
        Date maxLastUpdate = sessionDao != null ? sessionDao.getMaxLastUpdate() : null;
        return maxLastUpdate != null ? maxLastUpdate.getTime() : 0L;
    }

    @Override
    public Date getLastUpdate() {
        return provider.getLastUpdate(developerMode);
    }

    @Override
    public List<Trackable> getAllLastUpdates() {
        return provider.getAllLastUpdates(developerMode);
    }

    @Override
    public List<Trackable> getAllCached() {
        List<CacheEntry<PreparedParameter>> all = indexCache.list();
        log.trace("fetched {} parameters from cache", all.size());

        List<Trackable> result = new ArrayList<>(all.size());
        for (CacheEntry<PreparedParameter> entry : all) {
            String key = entry.getKey();
            // Entries whose value or metadata is null are skipped rather than tracked.
            getMetadata(entry.getValue())
                    .map(metadata -> new Trackable(metadata.getId(), key, metadata.getLastUpdate()))
                    .ifPresent(result::add);
        }

        return result;
    }

    @Override
    boolean isChanged(Trackable cached, Trackable fresh) {
        return super.isChanged(cached, fresh) || isMasterChanged(cached);
    }

    /**
     * Check if master was changed.
     */
    private boolean isMasterChanged(Trackable cached) {
        // A cached entry that can no longer be found or has no metadata yields true; a found
        // parameter is stale only if it is a slave whose master changed after it was loaded.
        return getCachedParameter(cached)
                .map(cachedParam -> cachedParam.isSlave() && wasMasterModifiedAfterSlaveWasLoaded(cachedParam))
                .orElse(true);
    }

    private Optional<Parameter> getCachedParameter(Trackable cached) {
        return getMetadata(indexCache.get(cached.getCode()));
    }

    private boolean wasMasterModifiedAfterSlaveWasLoaded(Parameter slave) {
        log.debug("check if master was updated after slave was loaded: {}", slave);

        // valid mid => find in updated params
        int mid = slave.getMid();
        // Looks the master up by id in the fresh list; a missing master, or one updated after the
        // slave's load time, invalidates the slave, and otherwise the name check below still runs.
        if (mid > 0) {
            Trackable master = findDbParam(mid);
            log.debug("found master: {}", master);

            if (master == null) {
                log.info("master with pid={} not found, invalidating slave: {}", mid, slave);
                return true;
            }
            if (masterUpdatedAfterSlaveLoaded(master, slave)) {
                log.info("master with pid={} modified after slave was loaded, invalidating slave: {}", mid, slave);
                return true;
            }
        }

        // check the master with the most recent last update among those with the master's name
        Trackable master = findDbParamWithMaxLastUpdate(slave.getMasterName());
        // Here the comparison uses loadedAtMillis: a master last update of 5000 ms against a slave
        // loaded at 4000 ms returns true, and finding no dated master with that name also returns
        // true.
        if (master == null || master.getLastUpdate().getTime() > slave.getLoadedAtMillis()) {
            log.info("found master modified after slave was loaded: {} / {}", master, slave);
            return true;
        }

        return false;
    }

    private Trackable findDbParam(int pid) {
        return allFresh.stream()
                .filter(p -> p.getId() == pid).findFirst()
                .orElse(null);
    }

    private Trackable findDbParamWithMaxLastUpdate(String name) {
        // Entries with a null last update are filtered out before taking the maximum, so the
        // comparator never sees null.
        return allFresh.stream()
                .filter(p -> p.getCode().equals(name))
                .filter(p -> p.getLastUpdate() != null)
                .max(Comparator.comparing(p -> p.getLastUpdate().getTime()))
                .orElse(null);
    }

    private boolean masterUpdatedAfterSlaveLoaded(Trackable master, Parameter slave) {
        Date masterLastUpdate = master.getLastUpdate();
        Date slaveLoadedAt = slave.getLoadedAt();

        if (log.isTraceEnabled()) {
            log.trace("master LU: {}, slave LA: {}", print(masterLastUpdate), print(slaveLoadedAt));
        }

        return masterLastUpdate.getTime() > slaveLoadedAt.getTime();
    }

    private Optional<Parameter> getMetadata(PreparedParameter parameter) {
        // Empty when the entry is null or its metadata is null; the metadata must be a Parameter
        // or the cast throws.
        return Optional.ofNullable(parameter).map(mp -> (Parameter) mp.getMetadata());
    }

    @Override
    public void invalidate(int id) {
        indexCache.invalidate(id);
    }

    @Override
    public void reload(int id) {
        // Delegates to the Reloader; with the shorter constructors this is NopReloader.
        reloader.reloadParameter(id);
    }

    @Override
    public ElementType getElementType() {
        return ElementType.PARAMETER;
    }

    private long systime() {
        return System.currentTimeMillis();
    }

    private boolean shouldForceCacheSync() {
        // For example, with lastSyncTimestamp 1000, a force pause of 60000 and a clock of 62000,
        // the gap of 61000 exceeds the pause and a sync is forced; a gap of exactly 60000 does
        // not.
        return systime() - lastSyncTimestamp > config.getForcePauseMillis();
    }

    private void invalidateDevModeCache() {
        // Only dev mode has a session cache to clear; otherwise a new session just triggers the
        // sync.
        if (devModeProvider != null) {
            devModeProvider.invalidateSessionCache();
        }
    }
}
