/*
 * Refreshes the per-user region-version cache from the database on each watch pass. doWatch loads
 * all user region versions, and the inner Synchronizer groups them into sets keyed by profile code
 * and user name. It then walks only the keys already present in the cache: an entry whose set
 * differs is replaced, and one the database no longer has is dropped. Keys missing from the cache
 * are never added, and lastRunDate records when a pass completed.
 */
package io.oblevik.runtime.sync;

import io.oblevik.runtime.cache.UserRegionVersionCache;
import io.oblevik.runtime.core.datasource.VersionDao;
import io.oblevik.runtime.model.RegionVersion;
import io.oblevik.runtime.model.UserRegionVersion;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class UserRegionVersionRuntimeWatcher extends BaseWatcher {

    private final VersionDao versionJdbcDao;
    private final UserRegionVersionCache userRegionVersionCache;
    @Getter
    private Date lastRunDate;


    @Override
    protected String getWatcherName() {
        return "userRegionVersion-runtime-watcher";
    }

    @Override
    public void doWatch() {
        final List<UserRegionVersion> currentUserRegionVersions = versionJdbcDao.getAllUserRegionVersions();
        final Synchronizer synchronizer = new Synchronizer(currentUserRegionVersions);
        synchronizer.synchronize();
        lastRunDate = new Date();
    }

    private class Synchronizer {

        /**
         * Shadows the constructor argument of the same name; it is built once per pass and read by
         * every per-key step.
         */
        private final Map<UserRegionVersionCache.CacheKey, Set<RegionVersion>> currentUserRegionVersions = new HashMap<>();

        private Synchronizer(List<UserRegionVersion> currentUserRegionVersions) {
            for (UserRegionVersion v : currentUserRegionVersions) {
                UserRegionVersionCache.CacheKey cacheKey = new UserRegionVersionCache.CacheKey(v.getProfileCode(), v.getUserName());
                // Rows for the same profile and user fold into one set, and equal region versions
                // collapse. For example, three rows for (P1, bob) give one key holding up to three
                // entries.
                final Set<RegionVersion> versionSet = this.currentUserRegionVersions.computeIfAbsent(cacheKey, k -> new HashSet<>());
                versionSet.add(v.getRegionVersion());
            }
        }

        private void synchronize() {
            final Set<UserRegionVersionCache.CacheKey> keys = userRegionVersionCache.getAllKeys();
            keys.forEach(this::synchronize);
        }

        private void synchronize(UserRegionVersionCache.CacheKey key) {
            log.debug("Synchronizing cache for key: {}", key);
            final String user = key.getUser();
            final String profileCode = key.getProfileCode();
            final Set<RegionVersion> currentUserRegionVersions = this.currentUserRegionVersions.get(new UserRegionVersionCache.CacheKey(profileCode, user));
            final Set<RegionVersion> cachedUserRegionVersions = userRegionVersionCache.get(profileCode, user);
            // Objects.equals treats two nulls as equal, so a key missing from both sides is left
            // alone, while null against a set counts as stale.
            if (!Objects.equals(currentUserRegionVersions, cachedUserRegionVersions)) {
                log.debug("Cache entry for profileCode: {} and user {} is stale. Invalidating.", profileCode, user);
                userRegionVersionCache.invalidate(profileCode, user);
                // When the database has no rows for this profile and user, the entry stays
                // invalidated instead of being stored as null.
                if (currentUserRegionVersions != null) {
                    userRegionVersionCache.put(profileCode, user, currentUserRegionVersions);
                }
            }


        }
    }
}
