/*
 * Checks cached profile codes against the region versions stored in the database and invalidates
 * cache entries that are missing or differ. Each run loads all region versions, builds two lookup
 * maps in a Synchronizer, walks every cached key, and then records the run time.
 */
package io.oblevik.runtime.sync;

import io.oblevik.runtime.cache.ProfileCache;
import io.oblevik.runtime.core.datasource.VersionDao;
import io.oblevik.runtime.model.RegionVersion;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Lombok generates a constructor that takes the two final fields.
 */
@RequiredArgsConstructor
public class ProfileRuntimeWatcher extends BaseWatcher {

    private final VersionDao versionJdbcDao;
    private final ProfileCache profileCache;

    /**
     * Stays null until the first run completes, and is not set if a run throws.
     */
    @Getter
    private Date lastRunDate;

    @Override
    protected String getWatcherName() {
        return "profile-runtime-watcher";
    }

    @Override
    protected void doWatch() {


        final List<RegionVersion> currentVersions = versionJdbcDao.getAllRegionVersionsList();
        // A new Synchronizer is built for each run, so it sees only that run's database snapshot.
        final Synchronizer synchronizer = new Synchronizer(currentVersions);
        synchronizer.synchronize();
        lastRunDate = new Date();

    }


    /**
     * Compares current versions in db to current versions in cache.
     * Invalidates cache if there are differences
     */
    private class Synchronizer {

        /**
         * When a region has several versions, the last one in the list overwrites the earlier ones
         * here.
         */
        private final Map<String, String> currentRegionToProfile;
        private final Map<ProfileCache.CacheKey, String> currentRegionAndVersionToProfile;

        Synchronizer(List<RegionVersion> currentVersions) {

            final Map<String, String> currentRegionToProfile = new HashMap<>();
            final Map<ProfileCache.CacheKey, String> currentRegionAndVersionToProfile = new HashMap<>();

            for(RegionVersion version: currentVersions) {
                currentRegionToProfile.put(version.getRegion(), version.getProfileCode());
                currentRegionAndVersionToProfile.put(new ProfileCache.CacheKey(version.getRegion(), version.getNumber()),
                        version.getProfileCode());
            }

            this.currentRegionToProfile = currentRegionToProfile;
            this.currentRegionAndVersionToProfile = currentRegionAndVersionToProfile;
        }

        private void synchronize() {

            // Only keys already cached are checked; database rows that have no cache entry are
            // ignored.
            final Set<ProfileCache.CacheKey> keys = profileCache.getAllKeys();
            keys.forEach(this::synchronizeOne);

        }

        private void synchronizeOne(ProfileCache.CacheKey key) {
            log.debug("Synchronizing cache for key: {}", key);
            final String regionCode = key.getRegionCode();
            final String version = key.getVersion();

            // A key without a version is compared with the region-wide mapping, and the cache is
            // then invalidated with a null version.
            if(StringUtils.isBlank(version)) {
                final String currentProfile = currentRegionToProfile.get(regionCode);
                doSynchronizeOne(regionCode, null, currentProfile);
                return;
            }


            final String currentProfile = currentRegionAndVersionToProfile.get(new ProfileCache.CacheKey(regionCode, version));
            doSynchronizeOne(regionCode, version, currentProfile);



        }

        private void doSynchronizeOne(String regionCode, String version, String currentProfile) {


            // A blank or absent database profile means the entry no longer exists, so it is
            // dropped without reading the cache.
            if(StringUtils.isBlank(currentProfile)) {
                log.debug("Missing entry in db for regionCode: {} and version {}. Invalidating cache.",regionCode, version);
                profileCache.invalidate(regionCode, version);
                return;
            }

            final String cachedProfile = profileCache.get(regionCode, version);
            // The comparison ignores case, and a null cached value never matches a non-blank
            // current one, so such an entry is invalidated.
            if(!StringUtils.equalsIgnoreCase(currentProfile, cachedProfile)) {
                log.debug("Cache entry for regionCode: {} and version {} is stale. Invalidating.",regionCode, version);
                profileCache.invalidate(regionCode, version);
            }
        }
    }


}
