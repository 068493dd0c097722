/*
 * Takes a snapshot of thread states for this instance and enqueues it as a THREAD_STATE_SNAPSHOT
 * diagnostic event on a daemon thread. Each pass makes one collection and one enqueue; nothing is
 * written to storage directly.
 */
package io.oblevik.runtime.sync;

import io.oblevik.runtime.diagnostic.queue.DiagnosticEvent;
import io.oblevik.runtime.diagnostic.queue.DiagnosticEventCode;
import io.oblevik.runtime.diagnostic.queue.DiagnosticQueue;
import io.oblevik.runtime.diagnostic.threadstate.DiagnosticThreadStateCollector;
import io.oblevik.runtime.diagnostic.threadstate.DiagnosticThreadStateSnapshot;

import java.time.LocalDateTime;

/**
 * Periodically collects thread states and enqueues them as a diagnostic event.
 */
public class DiagnosticThreadStateSnapshotWatcher extends BaseWatcher {

    private static final int START_DELAY_SECONDS = 15;
    private static final int PAUSE_SECONDS = 60;
    private static final int ERROR_PAUSE_SECONDS = 30;

    private final DiagnosticQueue queue;
    private final DiagnosticThreadStateCollector collector;
    private final String instanceId;

    public DiagnosticThreadStateSnapshotWatcher(DiagnosticQueue queue,
                                                DiagnosticThreadStateCollector collector,
                                                String instanceId) {
        this.queue = queue;
        this.collector = collector;
        this.instanceId = instanceId;
        // Starts 15 s after launch, 5 s later than the other diagnostic watchers, then runs every
        // 60 s; a failed pass adds a 30 s wait.
        this.config = new WatcherConfig()
                .delay(START_DELAY_SECONDS)
                .pause(PAUSE_SECONDS)
                .error(ERROR_PAUSE_SECONDS);
    }

    @Override
    protected String getWatcherName() {
        return "diagnostic-thread-state-snapshot-watcher";
    }

    @Override
    protected boolean isDaemon() {
        return true;
    }

    @Override
    public void doWatch() {
        log.debug("Collecting thread state snapshot for instanceId={}", instanceId);
        // A RuntimeException from collect skips the enqueue for that pass; BaseWatcher logs it and
        // waits the error pause.
        DiagnosticThreadStateSnapshot snapshot = collector.collect(instanceId);
        // Each event is stamped with the local time of enqueueing and this instance's id.
        queue.enqueue(new DiagnosticEvent(
                instanceId,
                DiagnosticEventCode.THREAD_STATE_SNAPSHOT,
                snapshot,
                LocalDateTime.now()
        ));
    }
}
