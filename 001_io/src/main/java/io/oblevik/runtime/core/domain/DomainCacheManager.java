/*
 * Contract for the store behind a domain cache: listing profiles, head and per-user session
 * lookups by path (optionally against an effective version configuration), and whole-cache and
 * per-profile invalidation.
 */
package io.oblevik.runtime.core.domain;

import io.oblevik.runtime.core.versioninterceptor.EffectiveVersionConfiguration;
import io.oblevik.runtime.model.DomainObject;

import java.time.temporal.TemporalUnit;
import java.util.Set;

public interface DomainCacheManager {

    Set<String> getProfiles();

    Set<String> getAllProfiles();

    DomainObject getByPath(String profileCode, String path);

    DomainObject getByPath(String profileCode, String path, EffectiveVersionConfiguration configuration);

    DomainObject getSessionElementByPath(String profileCode, String user, String path);

    DomainObject getSessionElementByPath(String profileCode, String user, String path, EffectiveVersionConfiguration configuration);

    boolean wasSomethingChange();

    void invalidateAllCaches();

    void invalidateTreeVersionCachesAfter(
            int amount, TemporalUnit unit);

    void invalidateProfile(String profileCode);

    /**
     * The default accepts every profile, user and version set; implementations can override it to
     * reject cached entries.
     */
    default boolean isValid(String profile, String user, Set<Integer> versionIds) {
        return true;
    }
}
