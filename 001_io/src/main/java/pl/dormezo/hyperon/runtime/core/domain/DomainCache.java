/*
 * Contract for listing profiles and finding domain objects by profile and path, optionally pinned
 * to an effective version configuration or to all region versions; the manager, session provider
 * and version DAO are set from outside, and all caches can be invalidated.
 */
package pl.dormezo.hyperon.runtime.core.domain;

import java.util.Set;

import pl.dormezo.hyperon.runtime.core.versioninterceptor.EffectiveVersionConfiguration;
import pl.dormezo.hyperon.runtime.dao.VersionJdbcDao;
import pl.dormezo.hyperon.runtime.model.HyperonDomainObject;

public interface DomainCache {

    void setup(DomainCacheManager domainCacheManager);

    void setUserSessionProvider(MpUserSessionProvider userSessionProvider);

    Set<String> getProfiles();

    HyperonDomainObject getDomain(String profileCode, String objectPath);

    HyperonDomainObject getDomainWithAllVersions(String profileCode, String objectPath);

    HyperonDomainObject getDomain(String profileCode, String objectPath, EffectiveVersionConfiguration effectiveVersionConfig);

    void invalidateCache();

    void setVersionJdbcDao(VersionJdbcDao versionJdbcDao);
}
