/*
 * Looks up domains by profile and path. A cache manager, a user session provider and a version DAO
 * are wired in through setters before use.
 */
package io.oblevik.runtime.core.domain;

import io.oblevik.runtime.core.datasource.VersionDao;
import io.oblevik.runtime.core.versioninterceptor.EffectiveVersionConfiguration;
import io.oblevik.runtime.model.DomainObject;

import java.util.Set;

public interface DomainCache {
    void setup(DomainCacheManager cacheManager);

    void setUserSessionProvider(MpUserSessionProvider sessionProvider);

    Set<String> getProfiles();

    DomainObject getDomain(String profileCode, String domainPath);

    /**
     * Resolves against every region version of the profile instead of against an effective
     * configuration.
     */
    DomainObject getDomainWithAllVersions(String profileCode, String domainPath);

    DomainObject getDomain(String profileCode, String domainPath, EffectiveVersionConfiguration configuration);

    void invalidateCache();

    void setVersionJdbcDao(VersionDao versionDao);

}
