/*
 * Watches region versions in the database and invalidates the caches that depend on them. Each
 * pass reads the greatest last-update date, and acts only when that date is newer than the stored
 * timestamp. It then loads every region version, diffs them against the previous snapshot with
 * sync, and for changed versions invalidates the functions and parameters bound to their regions
 * plus the system and user version caches of their profiles. The fresh snapshot and date then
 * replace versionMap and timestamp, which are the state carried between passes.
 */
package io.oblevik.runtime.sync;

import io.oblevik.runtime.cache.UserRegionVersionCache;
import io.oblevik.runtime.core.datasource.VersionDao;
import io.oblevik.runtime.engine.core.function.FunctionCache;
import io.oblevik.runtime.engine.core.prepared.PreparedParamCache;
import io.oblevik.runtime.model.RegionVersion;
import io.oblevik.runtime.version.system.SystemVersionCache;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Value;

public class VersionRuntimeWatcher extends BaseWatcher implements Runnable {

    private final VersionDao dao;
    private final FunctionCache functionCache;
    private final PreparedParamCache paramCache;
    private final SystemVersionCache systemVersionCache;
    private final UserRegionVersionCache userRegionVersionCache;

    /**
     * Snapshot keyed by version id. It starts empty and is replaced by initWatcher and by every
     * check that finds a newer date.
     */
    private Map<Integer, RegionVersion> versionMap;
    @Getter
    protected Date timestamp;

    public VersionRuntimeWatcher(VersionDao dao,
            FunctionCache functionCache,
            PreparedParamCache paramCache,
            SystemVersionCache systemVersionCache,
            UserRegionVersionCache userRegionVersionCache) {
        this.versionMap = new HashMap<>();
        this.dao = dao;
        this.functionCache = functionCache;
        this.paramCache = paramCache;
        this.systemVersionCache = systemVersionCache;
        this.userRegionVersionCache = userRegionVersionCache;
    }

    @Override
    public void doWatch() {
        log.debug("starting version runtime watcher");
        // fetch the latest modification date
        Date lastUpdate = dao.getMaxLastUpdate();
        if (log.isDebugEnabled()) {
            log.debug("max last update:{}", print(lastUpdate));
        }
        // A null maximum skips the check, and an equal or older date costs only the one query
        // above.
        if (possibleModification(lastUpdate)) {
            checkModification(lastUpdate);
        }
        log.debug("version runtime watcher finished");
    }

    // newer last update is available
    private void checkModification(Date lastUpdate) {
        if (log.isDebugEnabled()) {
            log.debug("newer last update: {}", print(lastUpdate));
        }
        // newer last update is available, fetch fresh versions
        Map<Integer, RegionVersion> freshMap = dao.getAllRegionVersions();
        log.debug("fetched {} fresh versions", freshMap.size());
        // check if anything has actually changed
        SyncResult<RegionVersion> result = sync(versionMap, freshMap);
        if (result.hasAnyChanges()) {
            log.debug("detected version modifications: {}", result);
            invalidateTrackedElements(result);
        }
        // The snapshot and timestamp advance even when the diff is empty, so the same date is not
        // examined again.
        versionMap = freshMap;
        timestamp = lastUpdate;
        if (log.isDebugEnabled()) {
            log.debug("last update set to: {}", print(timestamp));
        }
    }

    /**
     * Merges all three change lists into sets, so a region or profile touched by several versions
     * is invalidated only once. For example, two updated versions of region 7 and one deleted
     * version of region 9 give region ids {7, 9}.
     */
    private InvalidElementsDetails getRegionsNeededToInvalidate(SyncResult<RegionVersion> sync) {
        final Set<Integer> regionIds = new HashSet<>();
        final Set<String> profileCodes = new HashSet<>();
        for (RegionVersion ver : sync.getUpdated()) {
            regionIds.add(ver.getRegionId());
            profileCodes.add(ver.getProfileCode());
        }
        for (RegionVersion ver : sync.getCreated()) {
            regionIds.add(ver.getRegionId());
            profileCodes.add(ver.getProfileCode());
        }
        for (RegionVersion ver : sync.getDeleted()) {
            regionIds.add(ver.getRegionId());
            profileCodes.add(ver.getProfileCode());
        }
        return new InvalidElementsDetails(regionIds, profileCodes);
    }

    // invalidate the functions and parameters bound to regions of changed versions,
    // then the version caches of the affected profiles
    private void invalidateTrackedElements(SyncResult<RegionVersion> sync) {
        final InvalidElementsDetails invalidElementsDetails = getRegionsNeededToInvalidate(sync);
        for (Integer regionId : invalidElementsDetails.getRegionIds()) {
            log.debug("invalidating function for region: {}", regionId);
            // Dependants are looked up per region, with one DAO call for functions and one for
            // parameters, so the cost grows with the number of affected regions.
            for (String code : dao.getFunctionsWithRegion(regionId)) {
                invalidateFunction(code);
            }
            log.debug("invalidating parameters for region: {}", regionId);
            for (String code : dao.getParametersWithRegion(regionId)) {
                invalidateParameter(code);
            }
        }

        // Profile-level caches are cleared after the region-level ones, for every profile that had
        // a changed version.
        for (String profileCode : invalidElementsDetails.getProfileCodes()) {
            systemVersionCache.invalidate(profileCode);
            userRegionVersionCache.invalidateForProfile(profileCode);
        }
    }

    // synchronizes fresh versions with previous versions
    // fresh versions are the source of truth here
    public SyncResult<RegionVersion> sync(
            Map<Integer, RegionVersion> prevMap,
            Map<Integer, RegionVersion> freshMap) {

        log.debug("syncing versions");
        SyncResult<RegionVersion> result = new SyncResult<>();
        Collection<RegionVersion> currList = freshMap.values();
        Collection<RegionVersion> prevList = prevMap.values();
        // version still exists but was modified
        for (RegionVersion curr : currList) {
            int vid = curr.getId();
            RegionVersion prev = prevMap.get(vid);
            if (prev != null && !eq(prev, curr)) {
                log.trace("adding modified version:{}", curr);
                result.addUpdated(curr);
            }
            // version is new
            if (prev == null) {
                log.trace("adding new version:{}", curr);
                result.addCreated(curr);
            }
        }
        // version disappeared
        for (RegionVersion prev : prevList) {
            int vid = prev.getId();
            // Deleted entries carry the previous version object, because the fresh map has none
            // for that id.
            if (!freshMap.containsKey(vid)) {
                log.trace("removing version:{}", prev);
                result.addDeleted(prev);
            }
        }

        return result;
    }

    /**
     * Only last-update dates are compared, so two versions with equal dates count as unchanged
     * whatever their other fields hold; two null dates are also equal.
     */
    private boolean eq(RegionVersion v1, RegionVersion v2) {
        Date d1 = v1.getLastUpdate();
        Date d2 = v2.getLastUpdate();
        return Objects.equals(d1, d2);
    }

    private void invalidateFunction(String code) {
        functionCache.invalidate(code);
    }

    private void invalidateParameter(String code) {
        paramCache.invalidate(code);
    }

    private boolean possibleModification(Date lastUpdate) {
        // Uses strict greater-than on milliseconds, so a date equal to timestamp is treated as
        // already handled.
        return lastUpdate != null && (timestamp == null || lastUpdate.getTime() > timestamp.getTime());
    }

    @Override
    protected void initWatcher() {
        versionMap = dao.getAllRegionVersions();
    }

    @Override
    protected String getWatcherName() {
        return "version-watcher";
    }

    @Value
    @EqualsAndHashCode
    private final class InvalidElementsDetails {
        private final Set<Integer> regionIds;
        private final Set<String> profileCodes;
    }

}
