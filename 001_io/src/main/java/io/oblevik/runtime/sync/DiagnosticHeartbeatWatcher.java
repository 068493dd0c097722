/*
 * Records this instance's heartbeat through the DAO once a minute on a daemon thread, using the
 * instance id given at construction.
 */
package io.oblevik.runtime.sync;

import io.oblevik.runtime.diagnostic.info.DiagnosticRuntimeInfoDao;

import java.time.LocalDateTime;

/**
 * Diagnostic heartbeat watcher.
 * Periodically updates the heartbeat of this instance
 * to signal that it is still alive.
 */
public class DiagnosticHeartbeatWatcher extends BaseWatcher {

    private static final int START_DELAY_SECONDS = 10;
    private static final int PAUSE_SECONDS = 60;
    private static final int ERROR_PAUSE_SECONDS = 30;

    private final DiagnosticRuntimeInfoDao diagnosticDao;
    private final String instanceId;

    public DiagnosticHeartbeatWatcher(DiagnosticRuntimeInfoDao diagnosticDao, String instanceId) {
        this.diagnosticDao = diagnosticDao;
        this.instanceId = instanceId;
        // First heartbeat after 10 s, then every 60 s; a failed update adds a 30 s wait.
        this.config = new WatcherConfig()
                .delay(START_DELAY_SECONDS)
                .pause(PAUSE_SECONDS)
                .error(ERROR_PAUSE_SECONDS);
    }

    @Override
    protected String getWatcherName() {
        return "diagnostic-heartbeat-watcher";
    }

    @Override
    protected boolean isDaemon() {
        return true;
    }

    @Override
    public void doWatch() {
        log.debug("Updating heartbeat for instanceId={}", instanceId);
        // The timestamp is the local clock time of this pass, with no time zone attached.
        diagnosticDao.updateHeartbeat(instanceId, LocalDateTime.now());
    }
}
