/*
 * Looks up a user's region versions for a profile read-through: a cache hit, even an empty set, is
 * returned directly; on a miss the DAO result is copied into a HashSet, or replaced by an empty
 * set, and cached before it is returned.
 */
package io.oblevik.runtime.cache;

import io.oblevik.runtime.core.datasource.DomainCacheDao;
import io.oblevik.runtime.model.RegionVersion;

import jakarta.validation.constraints.NotNull;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Class that mediates access to versions associated with given profile and user.
 */
@Slf4j
@AllArgsConstructor
public class UserRegionVersionProvider {

    private final DomainCacheDao domainCacheJdbcDao;

    private final UserRegionVersionCache userRegionVersionCache;

    public Set<RegionVersion> get(@NotNull String profileCode, @NotNull String user) {
        log.debug("trying to get versions for user:{} and profile:{} from cache", user, profileCode);
        var cachedVersions = userRegionVersionCache.get(profileCode, user);
        // Only null means a miss; a cached empty set is a hit, so users with no versions cause no
        // repeated database queries.
        if (cachedVersions != null) {
            log.debug("returning cached {} user region versions", cachedVersions.size());
            return cachedVersions;
        }
        log.debug("Cache miss for profileCode: {} and user {}", profileCode, user);
        var versions = domainCacheJdbcDao.getUserVersions(profileCode, user);
        Set<RegionVersion> versionSet;
        if (CollectionUtils.isEmpty(versions)) {
            log.debug("Versions for profileCode: {} and user: {} do not exist in db", profileCode, user);
        }
        // Collections.emptySet is immutable, so callers cannot add to the cached set for empty
        // results.
        versionSet = CollectionUtils.isNotEmpty(versions) ? new HashSet<>(versions) : Collections.emptySet();
        userRegionVersionCache.put(profileCode, user, versionSet);
        return versionSet;
    }
}
