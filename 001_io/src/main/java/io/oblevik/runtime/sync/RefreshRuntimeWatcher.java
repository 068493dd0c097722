/*
 * Runs the parameter evictor as a named watcher task, building one ParamEvictor from the cache,
 * clock, reloader, flight recorder and SQL executor.
 */
package io.oblevik.runtime.sync;

import io.oblevik.runtime.diagnostic.OblevikFlightRecorder;
import io.oblevik.runtime.engine.core.prepared.PreparedParamCache;
import io.oblevik.runtime.evict.ParamEvictor;
import io.oblevik.runtime.provider.external.ExtSqlExecutor;
import io.oblevik.runtime.reload.Reloader;
import io.oblevik.runtime.utils.Clock;

public class RefreshRuntimeWatcher extends BaseWatcher implements Runnable {
	
	
	private final ParamEvictor evictor;


	public RefreshRuntimeWatcher(PreparedParamCache indexCache, Reloader reloader, OblevikFlightRecorder flightRecorder, ExtSqlExecutor sqlExecutor, Clock clock) {

		// The evictor is created once and reused on every run.
		this.evictor = new ParamEvictor(indexCache, clock, reloader, flightRecorder, sqlExecutor);
	}

	@Override
	public void doWatch() {
		log.debug("starting parameter eviction");
		evictor.evict();
		log.debug("parameter eviction finished");
	}

	@Override
	protected String getWatcherName() {
		return "refresh-watcher";
	}
}
