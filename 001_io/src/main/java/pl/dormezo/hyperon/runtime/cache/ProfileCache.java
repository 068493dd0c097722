/*
 * Keeps profile strings in a ConcurrentHashMap keyed by region code and optional version. Each
 * operation builds a CacheKey that upper-cases both parts, so every lookup ignores case, and a
 * null version forms a key of its own instead of matching any version.
 */
package pl.dormezo.hyperon.runtime.cache;

import jakarta.validation.constraints.NotNull;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Value;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfileCache {

    private static final Logger log = LoggerFactory.getLogger(ProfileCache.class);

    private final Map<CacheKey, String> cache = new ConcurrentHashMap<>();

    public ProfileCache() {
    }

    public void put(@NotNull String regionCode, String version, @NotNull String profile) {
        var cacheKey = new CacheKey(regionCode, version);

        if (log.isDebugEnabled()) {
            log.debug("Caching profile: {} for key: {}", profile, cacheKey);
        }
        // Replaces any profile already stored under the same key; ConcurrentHashMap rejects a null
        // profile with NullPointerException.
        cache.put(cacheKey, profile);
    }

    public String get(@NotNull String regionCode, String version) {
        var cacheKey = new CacheKey(regionCode, version);

        if (log.isDebugEnabled()) {
            log.debug("Getting cached profile for key: {}", cacheKey);
        }
        return cache.get(cacheKey);
    }

    public void invalidate(@NotNull String regionCode, String version) {
        var cacheKey = new CacheKey(regionCode, version);

        if (log.isDebugEnabled()) {
            log.debug("Invalidating cached profile with key: {}", cacheKey);
        }
        cache.remove(cacheKey);
    }

    public Set<CacheKey> getAllKeys() {
        // Live view of the map's keys: later puts and removals show in it, and removing a key from
        // it evicts that entry.
        return cache.keySet();
    }

    @Value
    public static class CacheKey {

        private String regionCode;
        private String version;

        public CacheKey(String regionCode, String version) {
            // StringUtils.upperCase keeps null as null, so ("pl", null) and ("PL", null) are equal
            // under the @Value-generated equals and hashCode.
            this.regionCode = StringUtils.upperCase(regionCode);
            this.version = StringUtils.upperCase(version);
        }
    }
}
