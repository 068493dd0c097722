/*
 * Creates a map-backed system version cache and a provider that reads through that cache and the
 * given version DAO, exposing both through Lombok getters.
 */
package io.oblevik.runtime.core.factory;

import io.oblevik.runtime.core.datasource.VersionDao;
import io.oblevik.runtime.version.system.SystemVersionCache;
import io.oblevik.runtime.version.system.SystemVersionCacheMapImpl;
import io.oblevik.runtime.version.system.SystemVersionProvider;
import io.oblevik.runtime.version.system.SystemVersionProviderImpl;

import lombok.Getter;

public class SystemVersionFactory {

	@Getter
	private final SystemVersionCache systemVersionCache = new SystemVersionCacheMapImpl();
	@Getter
	private final SystemVersionProvider systemVersionProvider;

	public SystemVersionFactory(VersionDao versionJdbcDao) {
		// The cache field is initialized before this body runs, so the provider receives the same
		// instance that getSystemVersionCache returns.
		this.systemVersionProvider = new SystemVersionProviderImpl(systemVersionCache, versionJdbcDao);
	}
}
