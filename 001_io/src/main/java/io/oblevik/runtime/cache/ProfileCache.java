/*
 * Keeps profile strings in memory, keyed by a region code and an optional version, in a
 * ConcurrentHashMap shared by all callers. Every put, get and invalidate builds a fresh CacheKey
 * that upper-cases both parts, so "eu"/"v1" and "EU"/"V1" reach the same entry.
 */
package io.oblevik.runtime.cache;

import static org.apache.commons.lang3.StringUtils.upperCase;

import jakarta.validation.constraints.NotNull;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Value;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ProfileCache {

    /**
     * ConcurrentHashMap refuses null keys and values, so put with a null profile throws
     * NullPointerException; a null version is allowed because it sits inside the key object.
     */
    private final Map<CacheKey, String> cache = new ConcurrentHashMap<>();

    public void put(@NotNull String regionCode, String version, @NotNull String profile) {
        var cacheKey = new CacheKey(regionCode, version);
        if (log.isDebugEnabled()) {
            log.debug("Caching profile: {} for key: {}", profile, cacheKey);
        }
        this.cache.put(cacheKey, profile);
    }

    public String get(@NotNull String regionCode, String version) {
        var cacheKey = new CacheKey(regionCode, version);
        if (log.isDebugEnabled()) {
            log.debug("Getting cached profile for key: {}", cacheKey);
        }
        // A miss returns null; ProfileProvider treats that, and a blank string, as absent.
        return this.cache.get(cacheKey);
    }

    public void invalidate(@NotNull String regionCode, String version) {
        var cacheKey = new CacheKey(regionCode, version);
        if (log.isDebugEnabled()) {
            log.debug("Invalidating cached profile with key: {}", cacheKey);
        }
        this.cache.remove(cacheKey);
    }

    public Set<CacheKey> getAllKeys() {
        // This is the map's live key view, not a snapshot, so it reflects later puts and removals.
        return this.cache.keySet();
    }

    /**
     * Used as a cache key. Region code and version are compared against their uppercase version
     */
    @Value
    public static class CacheKey {

        String regionCode;
        String version;

        /**
         * upperCase passes null through, so a key with a null version equals only other
         * null-version keys for the same region.
         */
        public CacheKey(String regionCode, String version) {
            this.regionCode = upperCase(regionCode);
            this.version = upperCase(version);
        }
    }
}
