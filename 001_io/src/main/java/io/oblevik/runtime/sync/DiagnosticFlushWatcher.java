/*
 * Every five minutes, asks the flush service to write pending diagnostic events, on a daemon
 * thread, and logs how many were flushed when that count is positive.
 */
package io.oblevik.runtime.sync;

import io.oblevik.runtime.diagnostic.flush.DiagnosticFlushService;

/**
 * Diagnostic flush watcher.
 * Periodically flushes diagnostic events to the database.
 */
public class DiagnosticFlushWatcher extends BaseWatcher {

    private static final int START_DELAY_SECONDS = 10;
    private static final int PAUSE_SECONDS = 300;
    private static final int ERROR_PAUSE_SECONDS = 30;

    private final DiagnosticFlushService flushService;

    public DiagnosticFlushWatcher(DiagnosticFlushService flushService) {
        this.flushService = flushService;
        // First pass after 10 s, then every 300 s, with an extra 30 s after a failed pass.
        this.config = new WatcherConfig()
                .delay(START_DELAY_SECONDS)
                .pause(PAUSE_SECONDS)
                .error(ERROR_PAUSE_SECONDS);
    }

    @Override
    protected String getWatcherName() {
        return "diagnostic-flush-watcher";
    }

    @Override
    protected boolean isDaemon() {
        return true;
    }

    @Override
    public void doWatch() {
        // The supplier reads the running flag each time it is called, not once here, so it
        // reflects a stop() that happens during the flush.
        int totalFlushed = flushService.flush(() -> running);
        if (totalFlushed > 0) {
            log.info("Flushed {} diagnostic event(s) to database", totalFlushed);
        }
    }
}
