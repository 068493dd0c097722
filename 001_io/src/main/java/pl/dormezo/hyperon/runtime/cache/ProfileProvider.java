/*
 * Read-through profile lookup: ProfileCache is asked first, and on a miss the profile is loaded
 * via VersionJdbcDao and ProfileProviderHelper and cached under the same region and version. Only
 * non-blank profiles are cached, so a region without one reaches the database on every call.
 */
package pl.dormezo.hyperon.runtime.cache;

import jakarta.validation.constraints.NotNull;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.runtime.dao.VersionJdbcDao;

@RequiredArgsConstructor
public class ProfileProvider {

    private static final Logger log = LoggerFactory.getLogger(ProfileProvider.class);

    private final ProfileCache profileCache;
    private final VersionJdbcDao versionJdbcDao;

    public Optional<String> get(@NotNull String regionCode, String version) {
        var cachedProfile = profileCache.get(regionCode, version);
        // A null or blank cached value counts as a miss.
        if (StringUtils.isNotBlank(cachedProfile)) {
            return Optional.of(cachedProfile);
        }

        log.debug("Cache miss for regionCode: {} and version {}", regionCode, version);
        // A null version uses the region-only query, and its result is cached under a null
        // version, apart from any named version.
        var profile = version == null ? getProfile(regionCode) : getProfile(regionCode, version);
        if (StringUtils.isNotBlank(profile)) {
            profileCache.put(regionCode, version, profile);
            return Optional.of(profile);
        } else {
            log.debug("Profile for regionCode: {} and version {} does not exist in db", regionCode, version);
        }
        return Optional.empty();
    }

    private String getProfile(String regionCode) {
        var profiles = versionJdbcDao.getProfiles(regionCode);

        return ProfileProviderHelper.getProfile(profiles, regionCode, null);
    }

    private String getProfile(String regionCode, String version) {
        var profiles = versionJdbcDao.getProfiles(regionCode, version);

        return ProfileProviderHelper.getProfile(profiles, regionCode, version);
    }
}
