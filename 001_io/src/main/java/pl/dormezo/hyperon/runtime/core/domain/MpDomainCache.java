/*
 * Normalizes the profile code and object path and hands lookups to a DomainCacheManager. When a
 * session provider reports a non-blank user name, the lookup goes to that user's session view;
 * otherwise the published view is read. setup must run before any lookup and the version DAO must
 * be set before getDomainWithAllVersions, since both are called directly.
 */
package pl.dormezo.hyperon.runtime.core.domain;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.runtime.core.versioninterceptor.EffectiveVersionConfiguration;
import pl.dormezo.hyperon.runtime.dao.VersionJdbcDao;
import pl.dormezo.hyperon.runtime.model.HyperonDomainObject;
import pl.dormezo.hyperon.runtime.model.RegionVersion;

public class MpDomainCache implements DomainCache {

    private static final Logger log = LoggerFactory.getLogger(MpDomainCache.class);

    protected DomainCacheManager domainCacheManager;

    protected MpUserSessionProvider sessionProvider;

    protected VersionJdbcDao versionDao;

    @Override
    public void setup(DomainCacheManager domainCacheManager) {
        this.domainCacheManager = domainCacheManager;
    }

    @Override
    public void setUserSessionProvider(MpUserSessionProvider sessionProvider) {
        this.sessionProvider = sessionProvider;
    }

    @Override
    public void setVersionJdbcDao(VersionJdbcDao versionDao) {
        this.versionDao = versionDao;
    }

    @Override
    public Set<String> getProfiles() {
        log.trace("enter getProfiles()");
        return domainCacheManager.getProfiles();
    }

    @Override
    public HyperonDomainObject getDomain(String profileCode, String objectPath) {
        // A null configuration means no version override.
        return getDomain(profileCode, objectPath, null);
    }

    @Override
    public HyperonDomainObject getDomainWithAllVersions(String profileCode, String objectPath) {
        // Loads every region version of the profile and pins the lookup to a snapshot of them; the
        // DAO gets the profile code before normalization.
        List<RegionVersion> versions = versionDao.getAllRegionVersionsList(profileCode);
        return getDomainWithAllVersions(profileCode, objectPath, versions);
    }

    @Override
    public HyperonDomainObject getDomain(final String profileCode, final String objectPath, EffectiveVersionConfiguration effectiveVersionConfig) {
        log.trace("enter getDomain({}, {})", profileCode, objectPath);

        // Normalize
        String profile = normalizeCode(profileCode);
        String path = normalizePath(objectPath);

        // Process
        return this.getHeadOrSessionDomain(profile, path, effectiveVersionConfig);
    }


    private HyperonDomainObject getDomainWithAllVersions(String profileCode, String objectPath, List<RegionVersion> regionVersions) {
        return getDomain(profileCode, objectPath,
                EffectiveVersionConfiguration.configurationForSnapshot(regionVersions));
    }

    @Override
    public void invalidateCache() {
        domainCacheManager.invalidateAllCaches();
    }

    protected HyperonDomainObject getHeadOrSessionDomain(String profile, String path, EffectiveVersionConfiguration effectiveVersionConfig) {

        // dla edytujacych
        if (this.sessionProvider != null && !StringUtils.isBlank(this.sessionProvider.getUsername())) {
            return this.domainCacheManager.getSessionElementByPath(
                    profile, this.sessionProvider.getUsername(), path, effectiveVersionConfig);

            // dla opublikowanych
        } else {
            return this.domainCacheManager.getByPath(profile, path, effectiveVersionConfig);
        }
    }

    protected String normalizeCode(String profile) {
        // Trims and upper-cases, so " abc " becomes "ABC"; null stays null.
        return profile != null ? profile.trim().toUpperCase() : null;
    }

    /**
     * Trims, adds a leading slash when missing and drops one trailing slash: " a/b/ " becomes
     * "/a/b", "a//" becomes "/a/", and "/" alone becomes the empty string; null stays null.
     */
    protected String normalizePath(String domainPath) {

        String path = domainPath;
        if (path != null) {
            path = path.trim();

            if (!path.startsWith("/")) {
                path = "/" + path;
            }

            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
        }
        return path;
    }


}
