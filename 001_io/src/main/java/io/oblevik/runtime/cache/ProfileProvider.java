/*
 * Serves profiles read-through: a non-blank cached value is returned at once; otherwise the DAO is
 * queried with or without the version, ProfileProviderHelper reduces the rows to one profile or
 * throws, and a non-blank result is stored in ProfileCache before it is returned.
 */
package io.oblevik.runtime.cache;

import io.oblevik.runtime.core.datasource.VersionDao;

import jakarta.validation.constraints.NotNull;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Class that mediates access to profiles, caching those read from the database.
 */
@Slf4j
@AllArgsConstructor
public class ProfileProvider {

    private final ProfileCache profileCache;

    private final VersionDao versionJdbcDao;

    public Optional<String> get(@NotNull String regionCode, String version) {
        var cachedProfile = profileCache.get(regionCode, version);
        // A blank cached string counts as a miss and falls through to the database.
        if (StringUtils.isNotBlank(cachedProfile)) {
            return Optional.of(cachedProfile);
        }
        log.debug("Cache miss for regionCode: {} and version {}", regionCode, version);
        String profile;
        // A null version queries by region code alone, so two or more rows make the helper throw
        // AmbiguousProfileException.
        if (version == null) {
            profile = getProfile(regionCode);
        }
        else {
            profile = getProfile(regionCode, version);
        }
        // Missing or blank profiles are not cached, so each later call for them queries the
        // database again.
        if (StringUtils.isNotBlank(profile)) {
            profileCache.put(regionCode, version, profile);
            return Optional.of(profile);
        }
        log.debug("Profile for regionCode: {} and version {} does not exist in db", regionCode, version);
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
