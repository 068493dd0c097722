/*
 * Normalizes the profile code and the domain path, then sends each lookup either to head trees or
 * to the current user's session trees in the cache manager. A user counts as present only when a
 * session provider is set and returns a non-blank username. setup must run before any lookup or
 * invalidation, since all of them go through domainCacheManager. getDomainWithAllVersions also
 * needs the version DAO.
 */
package io.oblevik.runtime.core.domain;

import io.oblevik.runtime.core.datasource.VersionDao;
import io.oblevik.runtime.core.versioninterceptor.EffectiveVersionConfiguration;
import io.oblevik.runtime.model.DomainObject;
import io.oblevik.runtime.model.RegionVersion;

import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class MpDomainCache implements DomainCache {

	protected DomainCacheManager domainCacheManager;
	protected MpUserSessionProvider sessionProvider;
	protected VersionDao versionDao;

	@Override
	public void setup(DomainCacheManager cacheManager) {
		this.domainCacheManager = cacheManager;
	}

	@Override
	public void setUserSessionProvider(MpUserSessionProvider sessionProvider) {
		this.sessionProvider = sessionProvider;
	}

	@Override
	public void setVersionJdbcDao(VersionDao versionDao) {
		this.versionDao = versionDao;
	}

	@Override
	public Set<String> getProfiles() {
		log.trace("enter getProfiles()");
		return this.domainCacheManager.getProfiles();
	}

	@Override
	public DomainObject getDomain(String profileCode, String domainPath) {
		return this.getDomain(profileCode, domainPath, null);
	}

	@Override
	public DomainObject getDomainWithAllVersions(String profileCode, String domainPath) {
		// Versions are read with the raw profile code; only the later getDomain call normalizes
		// it.
		var versions = this.versionDao.getAllRegionVersionsList(profileCode);
		return getDomainWithAllVersions(profileCode, domainPath, versions);
	}

	@Override
	public DomainObject getDomain(String profileCode, String domainPath, EffectiveVersionConfiguration configuration) {
		log.trace("enter getDomain({}, {})", profileCode, domainPath);
		String profile = normalizeCode(profileCode);
		String path = normalizePath(domainPath);
		return getHeadOrSessionDomain(profile, path, configuration);
	}

	private DomainObject getDomainWithAllVersions(String profileCode, String domainPath, List<RegionVersion> regionVersions) {
		return this.getDomain(profileCode, domainPath, EffectiveVersionConfiguration.configurationForSnapshot(regionVersions));
	}

	@Override
	public void invalidateCache() {
		this.domainCacheManager.invalidateAllCaches();
	}

	protected DomainObject getHeadOrSessionDomain(String profile, String path, EffectiveVersionConfiguration configuration) {
		// With no user, the lookup uses the shared head trees; otherwise it is scoped to that
		// user's session.
		if (isHeadRelated()) {
			return this.domainCacheManager.getByPath(profile, path, configuration);
		} else {
			return this.domainCacheManager.getSessionElementByPath(profile, this.sessionProvider.getUsername(), path, configuration);
		}
	}

	protected String normalizeCode(String profile) {
		// Example: " motor " becomes "MOTOR", and null passes through as null.
		return (profile != null) ? profile.trim().toUpperCase() : null;
	}

	/**
	 * Example: " a/b/ " becomes "/a/b" and "/a" stays "/a". A single "/" becomes the empty string,
	 * and only one trailing slash is removed, so "a//" becomes "/a/".
	 */
	protected String normalizePath(String domainPath) {
		if (domainPath == null) {
			return null;
		}
		String path = domainPath.trim();
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		return path;
	}

	protected boolean isUserRelated() {
		// A blank or whitespace-only username counts as no user.
		return sessionProvider != null && StringUtils.isNotBlank(this.sessionProvider.getUsername());
	}

	protected boolean isHeadRelated() {
		return !isUserRelated();
	}

}
