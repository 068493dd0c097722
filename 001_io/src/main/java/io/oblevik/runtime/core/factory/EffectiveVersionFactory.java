/*
 * Builds one EffectiveVersionResolver from the system version and schedule providers at
 * construction and exposes it through a Lombok getter, so every caller shares that resolver.
 */
package io.oblevik.runtime.core.factory;

import io.oblevik.runtime.core.versioninterceptor.EffectiveVersionResolver;
import io.oblevik.runtime.provider.MpScheduleProvider;
import io.oblevik.runtime.version.system.SystemVersionProvider;

import lombok.Getter;

public class EffectiveVersionFactory {

	@Getter
	private final EffectiveVersionResolver effectiveVersionResolver;

	public EffectiveVersionFactory(SystemVersionProvider systemVersionProvider,
		MpScheduleProvider scheduleProvider) {

		effectiveVersionResolver = new EffectiveVersionResolver(systemVersionProvider, scheduleProvider);
	}
}
