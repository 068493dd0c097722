/*
 * Read-through lookup of a user's region versions for a profile: UserRegionVersionCache first,
 * DomainCacheJdbcDao on a miss, then the result is cached. Unlike ProfileProvider it caches an
 * empty result too, so later calls skip the database until the entry is invalidated.
 */
package pl.dormezo.hyperon.runtime.cache;

import jakarta.validation.constraints.NotNull;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.runtime.dao.DomainCacheJdbcDao;
import pl.dormezo.hyperon.runtime.model.RegionVersion;

@RequiredArgsConstructor
public class UserRegionVersionProvider {

    private static final Logger log = LoggerFactory.getLogger(UserRegionVersionProvider.class);

    private final DomainCacheJdbcDao domainCacheJdbcDao;
    private final UserRegionVersionCache userRegionVersionCache;

    public Set<RegionVersion> get(@NotNull String profileCode, @NotNull String user) {
        log.debug("trying to get versions for user:{} and profile:{} from cache", user, profileCode);

        var cachedVersions = userRegionVersionCache.get(profileCode, user);
        // Tests for null, not emptiness, so a cached empty set counts as a hit.
        if (cachedVersions != null) {
            log.debug("returning cached {} user region versions", cachedVersions.size());
            return cachedVersions;
        }

        log.debug("Cache miss for profileCode: {} and user {}", profileCode, user);
        var versions = domainCacheJdbcDao.getUserVersions(profileCode, user);

        if (CollectionUtils.isEmpty(versions)) {
            log.debug("Versions for profileCode: {} and user: {} do not exist in db", profileCode, user);
        }
        // Duplicates collapse per RegionVersion.equals; a null or empty list becomes the immutable
        // emptySet. This same instance is both cached and returned.
        var versionSet = CollectionUtils.isNotEmpty(versions) ? new HashSet<>(versions) : Collections.<RegionVersion>emptySet();
        userRegionVersionCache.put(profileCode, user, versionSet);

        return versionSet;
    }
}
