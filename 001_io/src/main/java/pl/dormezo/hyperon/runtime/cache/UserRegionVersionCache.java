/*
 * Keeps the region versions of each profile-and-user pair in a ConcurrentHashMap. Keys upper-case
 * both parts, so put, get and invalidate ignore case; the two bulk invalidations instead scan
 * every entry and compare one key part with equalsIgnoreCase.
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

import pl.dormezo.hyperon.runtime.model.RegionVersion;

public class UserRegionVersionCache {

    private static final Logger log = LoggerFactory.getLogger(UserRegionVersionCache.class);

    private final Map<CacheKey, Set<RegionVersion>> cache = new ConcurrentHashMap<>();

    public UserRegionVersionCache() {
    }

    public void put(@NotNull String profileCode, @NotNull String user, @NotNull Set<RegionVersion> versions) {
        var cacheKey = new CacheKey(profileCode, user);

        if (log.isDebugEnabled()) {
            log.debug("Caching user region versions: {} for key: {}", versions, cacheKey);
        }
        // Stores the caller's set reference itself, replacing any earlier set for the same pair.
        cache.put(cacheKey, versions);
    }

    public Set<RegionVersion> get(@NotNull String profileCode, @NotNull String user) {
        var cacheKey = new CacheKey(profileCode, user);

        if (log.isDebugEnabled()) {
            log.debug("Getting cached user region versions for key {}", cacheKey);
        }
        // Null means no entry; UserRegionVersionProvider relies on this to tell a miss from a
        // cached empty set.
        return cache.get(cacheKey);
    }

    public void invalidateForProfile(@NotNull String profileCode) {
        if (log.isDebugEnabled()) {
            log.debug("Invalidating cached user region versions associated with profile: {}", profileCode);
        }
        // Scans all entries; comparing with equalsIgnoreCase against the stored upper-case code
        // means "motor" also removes entries stored as "MOTOR".
        cache.entrySet()
                .removeIf(entry -> StringUtils.equalsIgnoreCase(entry.getKey().profileCode, profileCode));
    }

    public void invalidateForUser(@NotNull String user) {
        log.debug("invalidating cache for user:{}", user);
        cache.entrySet()
                .removeIf(entry -> StringUtils.equalsIgnoreCase(entry.getKey().user, user));
    }

    public void invalidate(@NotNull String profileCode, @NotNull String user) {
        log.debug("invalidating cache for user:{} and profile:{}", user, profileCode);

        // Direct removal by the normalised key, with no scan.
        cache.remove(new CacheKey(profileCode, user));
    }

    public Set<CacheKey> getAllKeys() {
        // Live view of the keys, as in ProfileCache: changes to the map show through it.
        return cache.keySet();
    }

    @Value
    public static class CacheKey {
        private String profileCode;
        private String user;

        public CacheKey(String profileCode, String user) {
            // This upper-casing is what makes put, get and invalidate case-insensitive.
            this.profileCode = StringUtils.upperCase(profileCode);
            this.user = StringUtils.upperCase(user);
        }
    }
}
