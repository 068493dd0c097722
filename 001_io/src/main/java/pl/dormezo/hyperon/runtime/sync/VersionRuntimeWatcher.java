/*
 * Keeps function and parameter caches and per-profile version caches in step with region versions
 * stored in the database. doWatch reads the newest last-update date and, only when it is later
 * than timestamp, checkModification loads every version and diffs it against the map kept from the
 * previous pass or from initWatcher. For each region and profile touched by a created, updated or
 * deleted version, it invalidates that region's functions and parameters and the profile's system
 * and user version caches. Afterwards the fresh map replaces the old one and timestamp advances,
 * so the next diff starts from this snapshot. Invalidation only drops entries; nothing is reloaded
 * here.
 */
package pl.dormezo.hyperon.runtime.sync;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.tordetra.engine.core.function.FunctionCache;
import org.tordetra.engine.core.prepared.PreparedParamCache;

import lombok.Value;
import pl.dormezo.hyperon.runtime.cache.UserRegionVersionCache;
import pl.dormezo.hyperon.runtime.dao.VersionJdbcDao;
import pl.dormezo.hyperon.runtime.model.RegionVersion;
import pl.dormezo.hyperon.runtime.version.system.SystemVersionCache;

public class VersionRuntimeWatcher extends BaseWatcher implements Runnable {

    private final VersionJdbcDao dao;
    private final FunctionCache functionCache;
    private final PreparedParamCache paramCache;
    private final SystemVersionCache systemVersionCache;
    private final UserRegionVersionCache userRegionVersionCache;

    // cache wersji / pobierane przy starcie / porownywane do nowych
    private Map<Integer, RegionVersion> versionMap = new HashMap<>();

    /**
     * Null until the first completed check, so the first non-null database date always triggers a
     * full diff.
     */
    protected Date timestamp;

    public VersionRuntimeWatcher(VersionJdbcDao dao, FunctionCache functionCache,
            PreparedParamCache paramCache, SystemVersionCache systemVersionCache,
            UserRegionVersionCache userRegionVersionCache) {
        this.dao = dao;
        this.functionCache = functionCache;
        this.paramCache = paramCache;
        this.systemVersionCache = systemVersionCache;
        this.userRegionVersionCache = userRegionVersionCache;
    }

    @Override
    public void doWatch() {
        log.debug("starting version runtime watcher");
        Date lastUpdate = dao.getMaxLastUpdate();
        if (log.isDebugEnabled()) {
            log.debug("max last update:{}", print(lastUpdate));
        }
        // Same rule as RuntimeWatcher: a null date or one not strictly later than timestamp skips
        // the fetch and diff.
        if (possibleModification(lastUpdate)) {
            checkModification(lastUpdate);
        }
        log.debug("version runtime watcher finished");
    }

    /*
     * porownuje aktualne wersje regionow z poprzednimi i uniewaznia cache
     * dla regionow i profili, ktorych wersje sie zmienily
     */
    private void checkModification(Date lastUpdate) {
        if (log.isDebugEnabled()) {
            log.debug("newer last update: {}", print(lastUpdate));
        }
        Map<Integer, RegionVersion> freshMap = dao.getAllRegionVersions();
        log.debug("fetched {} fresh versions", freshMap.size());
        // For example, a previous map {1, 2} and a fresh map {2 with a new date, 3} give updated
        // 2, created 3 and deleted 1.
        SyncResult<RegionVersion> result = sync(versionMap, freshMap);
        if (result.hasAnyChanges()) {
            log.debug("detected version modifications: {}", result);
            invalidateTrackedElements(result);
        }
        // Replaced even when nothing changed, so the next diff starts from the current database
        // state.
        versionMap = freshMap;
        timestamp = lastUpdate;
        if (log.isDebugEnabled()) {
            log.debug("last update set to: {}", print(timestamp));
        }
    }

    /**
     * Odnajduje RegionId i ProfileCode.
     *
     * @param sync wynik operacji SyncResult
     * @return InvalidElementsDetails zawierajacy zbiory z RegionId i ProfileCode
     */
    private InvalidElementsDetails getRegionsNeededToInvalidate(SyncResult<RegionVersion> sync) {
        // Sets, so a region or profile touched by several versions is invalidated once.
        Set<Integer> regionIds = new HashSet<>();
        Set<String> profileCodes = new HashSet<>();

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

    /**
     * Wyszukuje RegionId i ProfileCode we wszystkich updated/created/deleted i usuwa z ich cache.
     *
     * @param sync wynik operacji SyncResult
     */
    private void invalidateTrackedElements(SyncResult<RegionVersion> sync) {
        InvalidElementsDetails invalidElementsDetails = getRegionsNeededToInvalidate(sync);

        // usuwamy wszystko co zwiazane z regionem
        for (Integer regionId : invalidElementsDetails.getRegionIds()) {
            log.debug("invalidating function for region: {}", regionId);
            // Each region costs a database query for its function codes and another for its
            // parameter codes.
            for (String code : dao.getFunctionsWithRegion(regionId)) {
                invalidateFunction(code);
            }

            log.debug("invalidating parameters for region: {}", regionId);
            for (String code : dao.getParametersWithRegion(regionId)) {
                invalidateParameter(code);
            }
        }

        // usuwamy active region version i user region version jesli bylo updated/created/deleted
        for (String profileCode : invalidElementsDetails.getProfileCodes()) {
            // Drops the profile's active-version and user-version entries so that later lookups
            // read the new versions.
            systemVersionCache.invalidate(profileCode);
            userRegionVersionCache.invalidateForProfile(profileCode);
        }
    }

    public SyncResult<RegionVersion> sync(Map<Integer, RegionVersion> prevMap,
            Map<Integer, RegionVersion> freshMap) {
        log.debug("syncing versions");
        SyncResult<RegionVersion> result = new SyncResult<>();
        // porownujemy fresh do old, pierwsze wyciaga UPDATED i NEW, drugie DELETED
        Collection<RegionVersion> currList = freshMap.values();
        Collection<RegionVersion> prevList = prevMap.values();
        // iterujemy po tym co w bazie
        for (RegionVersion curr : currList) {
            int vid = curr.getId();
            RegionVersion prev = prevMap.get(vid);
            // Present on both sides with a different date means updated; two null dates count as
            // equal and report nothing.
            if (prev != null && !eq(prev, curr)) {
                log.trace("adding modified version:{}", curr);
                result.addUpdated(curr);
            }
            // Absent from the previous map means the version was created after the last snapshot.
            if (prev == null) {
                log.trace("adding new version:{}", curr);
                result.addCreated(curr);
            }
        }
        // Second pass: ids that existed before but are missing now are reported as deleted with
        // their previous data.
        for (RegionVersion prev : prevList) {
            int vid = prev.getId();
            if (!freshMap.containsKey(vid)) {
                log.trace("removing version:{}", prev);
                result.addDeleted(prev);
            }
        }
        return result;
    }

    /**
     * porownuje wersje po dacie ostatniej modyfikacji
     */
    private boolean eq(RegionVersion v1, RegionVersion v2) {
        // Only the last-update date is compared, so a change to other fields that keeps the same
        // date is not detected.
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

    /**
     * wykryta mozliwa modyfikacja - nowszy last update niz przy poprzednim synchu
     *
     * @return
     */
    private boolean possibleModification(Date lastUpdate) {
        return lastUpdate != null && (timestamp == null || lastUpdate.getTime() > timestamp.getTime());
    }

    @Override
    protected void initWatcher() {
        // Seeds the baseline so that the first diff compares against the startup state; timestamp
        // stays null, so the first doWatch with a non-null date still runs the diff.
        versionMap = dao.getAllRegionVersions();
    }

    @Override
    protected String getWatcherName() {
        return "version-watcher";
    }

    public Date getTimestamp() {
        return timestamp;
    }

    @Value
    private final class InvalidElementsDetails {

        private final Set<Integer> regionIds;
        private final Set<String> profileCodes;
    }

}
