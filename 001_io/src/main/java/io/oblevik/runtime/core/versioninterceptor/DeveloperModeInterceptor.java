/*
 * Adapts a RuntimeVersionInterceptor for developer mode. Parameter and function codes are
 * decorated by the DevModePerspective, using the username fixed at construction. Every call that
 * sets, clears or reads effective versions or the effective date is passed unchanged to the
 * wrapped interceptor. Decoration here therefore never consults those effective settings, while
 * the state they change lives in the wrapped interceptor and is read back through this class's
 * getters.
 */
package io.oblevik.runtime.core.versioninterceptor;

import io.oblevik.runtime.dev.DevModePerspective;
import io.oblevik.runtime.model.region.RegionVersionIdentifier;

import java.util.Date;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeveloperModeInterceptor implements VersionInterceptor {

	private final Logger log = LoggerFactory.getLogger(this.getClass());
	/**
	 * Holds all effective version and date state; this class keeps none of its own, so callers
	 * sharing the wrapped instance share its settings.
	 */
	private final RuntimeVersionInterceptor runtimeInterceptor;
	private final DevModePerspective perspective;
	private final String username;


	public DeveloperModeInterceptor(RuntimeVersionInterceptor versionInterceptor, DevModePerspective perspective, String username) {
		this.runtimeInterceptor = versionInterceptor;
		this.perspective = perspective;
		this.username = username;
	}


	@Override
	public String decorateParameterUid(String code) {
		// Logged at trace level only. The perspective's result is returned as is, with no check
		// for codes that already carry a ':' or '@' marker, unlike the runtime interceptor.
		String decorated =  perspective.decorateParameterName(code, username);
		log.trace("decorated parameter name: {}", decorated);
		return decorated;
	}

	@Override
	public String decorateFunctionUid(String code) {
		String decorated = perspective.decorateFunctionName(code, username);
		log.trace("decorated function name: {}", decorated);
		return decorated;
	}

	@Override
	public void setEffectiveVersion(String region, String version) {
		runtimeInterceptor.setEffectiveVersion(region, version);
	}

	@Override
	public void setEffectiveVersion(String profileCode, String regionCode, String version) {
		runtimeInterceptor.setEffectiveVersion(profileCode, regionCode, version);
	}

	@Override
	public void setEffectiveDate(Date effDate) {
		runtimeInterceptor.setEffectiveDate(effDate);
	}

	@Override
	public void clearEffectiveVersion(String region) {
		runtimeInterceptor.clearEffectiveVersion(region);
	}

	@Override
	public void clearEffectiveVersion(String profileCode, String regionCode) {
		runtimeInterceptor.clearEffectiveVersion(profileCode, regionCode);
	}

	@Override
	public void clearEffectiveVersions() {
		runtimeInterceptor.clearEffectiveVersions();
	}

	@Override
	public void clearEffectiveDate() {
		runtimeInterceptor.clearEffectiveDate();
	}

	@Override
	public void clearEffectiveSetup() {
		runtimeInterceptor.clearEffectiveSetup();
	}

	@Override
	public Optional<Date> getEffectiveDate() {
		return runtimeInterceptor.getEffectiveDate();
	}

	@Override
	public Set<RegionVersionIdentifier> getEffectiveVersions(String profileCode) {
		return runtimeInterceptor.getEffectiveVersions(profileCode);
	}


}
