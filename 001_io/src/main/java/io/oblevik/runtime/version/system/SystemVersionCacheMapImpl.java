/*
 * Keeps effective system version ids in a ConcurrentHashMap keyed by upper-cased profile code plus
 * the omitted-version set, so lookups ignore the case of the profile code. A put overwrites any
 * earlier entry for the same key, and a miss becomes an empty Optional. invalidate removes every
 * key whose profile code matches case-insensitively.
 */
package io.oblevik.runtime.version.system;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class SystemVersionCacheMapImpl implements SystemVersionCache {

    /**
     * ConcurrentHashMap rejects null values, so a put with null effective ids throws
     * NullPointerException, and a null from get always means a miss.
     */
    private final Map<EffectiveVersionCacheKey, SortedSet<Integer>> cache = new ConcurrentHashMap<>();
    @Override
    public void put(String profileCode, SortedSet<Integer> versionIdsToOmit, SortedSet<Integer> effectiveVersionIds) {
        if (log.isDebugEnabled()) {
            log.debug("adding to effective versions cache version ids:{}, in profile:{} and versionIds to omi:{}",
                    effectiveVersionIds, profileCode, versionIdsToOmit);
        }
        // Key and value hold references to the caller's sets, so those sets must not change after
        // put. A changed omitted set alters the key's hash, and later lookups miss the entry.
        cache.put(new EffectiveVersionCacheKey(profileCode, versionIdsToOmit), effectiveVersionIds);
    }

    @Override
    public Optional<SortedSet<Integer>> get(String profileCode, SortedSet<Integer> versionIdsToOmit) {
        return Optional.ofNullable(getFromCache(profileCode, versionIdsToOmit));
    }

    private SortedSet<Integer> getFromCache(String profileCode, SortedSet<Integer> versionIdsToOmit) {
        if (log.isDebugEnabled()) {
            log.debug("searching in system version cache, profile code:{}, versionIds to omit:{}",
                    profileCode, versionIdsToOmit);
        }

        SortedSet<Integer> systemVersionIds = cache.get(new EffectiveVersionCacheKey(profileCode, versionIdsToOmit));
        log.debug("cache hit:{}", Objects.nonNull(systemVersionIds));
        if (log.isTraceEnabled()) {
            log.trace("returned system version ids from cache:{}", systemVersionIds);
        }

        return systemVersionIds;
    }

    @Override
    public void invalidate(String profileCode) {
        log.debug("invalidating system version cache entries for profile code:{} (case insensitive)", profileCode);
        // Both sides are compared ignoring case, so "abc" removes entries stored for "Abc" or
        // "ABC". A null profileCode matches only keys built from null.
        cache.entrySet().removeIf(entry -> StringUtils.equalsIgnoreCase(profileCode, entry.getKey().getProfileCode()));
    }


    /**
     * Equality covers both fields, and sets compare by their elements, so two distinct omitted
     * sets with the same ids give equal keys.
     */
    @Getter
    @ToString
    @EqualsAndHashCode
    private class EffectiveVersionCacheKey {
        private final String profileCode;
        private final SortedSet<Integer> omittedVersionsId;

        private EffectiveVersionCacheKey(String profileCode, SortedSet<Integer> omittedVersionsId) {
            // Upper-casing here is what makes put and get case-insensitive on the profile code;
            // null stays null.
            this.profileCode = StringUtils.upperCase(profileCode);
            this.omittedVersionsId = omittedVersionsId;
        }
    }
}
