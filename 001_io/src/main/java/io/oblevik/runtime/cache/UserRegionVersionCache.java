/*
 * Holds the set of RegionVersion entries for a profile code and user pair, in a ConcurrentHashMap
 * keyed by a CacheKey that upper-cases both parts. Entries can be dropped one at a time, or in
 * bulk for every user of a profile or every profile of a user by scanning all keys.
 */
package io.oblevik.runtime.cache;

import static org.apache.commons.lang3.StringUtils.equalsIgnoreCase;
import static org.apache.commons.lang3.StringUtils.upperCase;

import io.oblevik.runtime.model.RegionVersion;

import jakarta.validation.constraints.NotNull;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Value;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UserRegionVersionCache {

    /**
     * ConcurrentHashMap refuses null values, so put needs a non-null set; an empty set is stored
     * like any other.
     */
    private final Map<CacheKey, Set<RegionVersion>> cache = new ConcurrentHashMap<>();

    public void put(@NotNull String profileCode, @NotNull String user, @NotNull Set<RegionVersion> versions) {
        var cacheKey = new CacheKey(profileCode, user);
        if (log.isDebugEnabled()) {
            log.debug("Caching user region versions: {} for key: {}", versions, cacheKey);
        }
        this.cache.put(cacheKey, versions);
    }

    public Set<RegionVersion> get(@NotNull String profileCode, @NotNull String user) {
        var cacheKey = new CacheKey(profileCode, user);
        if (log.isDebugEnabled()) {
            log.debug("Getting cached user region versions for key {}", cacheKey);
        }
        // Returns null on a miss, which UserRegionVersionProvider tells apart from a cached empty
        // set.
        return this.cache.get(cacheKey);
    }

    public void invalidateForProfile(@NotNull String profileCode) {
        if (log.isDebugEnabled()) {
            log.debug("Invalidating cached user region versions associated with profile: {}", profileCode);
        }
        // Stored keys are already upper-cased, so the case-insensitive compare accepts the
        // argument in any case; removeIf walks every entry, so the cost grows with the cache size.
        cache.entrySet().removeIf(entry -> equalsIgnoreCase(entry.getKey().profileCode, profileCode));
    }

    public void invalidateForUser(@NotNull String user) {
        log.debug("invalidating cache for user:{}", user);
        cache.entrySet().removeIf(entry -> equalsIgnoreCase(entry.getKey().user, user));
    }

    public void invalidate(@NotNull String profileCode, @NotNull String user) {
        log.debug("invalidating cache for user:{} and profile:{}", user, profileCode);
        // Built with the same upper-casing as put, so any casing of the pair removes the entry put
        // created.
        cache.remove(new CacheKey(profileCode, user));
    }

    public Set<CacheKey> getAllKeys() {
        // Live key view of the map, not a snapshot.
        return this.cache.keySet();
    }

    /**
     * Used as a cache key. Profile code and user are compared against their uppercase version
     */
    @Value
    public static class CacheKey {

        String profileCode;
        String user;

        /**
         * upperCase passes null through, so a null part stays null in the key.
         */
        public CacheKey(String profileCode, String user) {
            this.profileCode = upperCase(profileCode);
            this.user = upperCase(user);
        }
    }
}
