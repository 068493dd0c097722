/*
 * Collects runtime metrics for this instance and enqueues them as a RUNTIME_METRICS diagnostic
 * event on a daemon thread. Each pass makes one collection and one enqueue; it writes nothing to
 * storage itself.
 */
package io.oblevik.runtime.sync;

import io.oblevik.runtime.diagnostic.metrics.DiagnosticRuntimeMetric;
import io.oblevik.runtime.diagnostic.metrics.DiagnosticRuntimeMetricCollector;
import io.oblevik.runtime.diagnostic.queue.DiagnosticEvent;
import io.oblevik.runtime.diagnostic.queue.DiagnosticEventCode;
import io.oblevik.runtime.diagnostic.queue.DiagnosticQueue;

import java.time.LocalDateTime;

/**
 * Diagnostic runtime metric watcher.
 * Periodically collects runtime metrics and enqueues them to the diagnostic queue.
 */
public class DiagnosticRuntimeMetricWatcher extends BaseWatcher {

    private static final int START_DELAY_SECONDS = 10;
    private static final int PAUSE_SECONDS = 20;
    private static final int ERROR_PAUSE_SECONDS = 30;

    private final DiagnosticQueue queue;
    private final DiagnosticRuntimeMetricCollector collector;
    private final String instanceId;

    public DiagnosticRuntimeMetricWatcher(DiagnosticQueue queue,
                                          DiagnosticRuntimeMetricCollector collector,
                                          String instanceId) {
        this.queue = queue;
        this.collector = collector;
        this.instanceId = instanceId;
        // First collection after 10 s, then every 20 s, so about three events a minute; a failed
        // pass adds a 30 s wait.
        this.config = new WatcherConfig()
                .delay(START_DELAY_SECONDS)
                .pause(PAUSE_SECONDS)
                .error(ERROR_PAUSE_SECONDS);
    }

    @Override
    protected String getWatcherName() {
        return "diagnostic-runtime-metrics-watcher";
    }

    @Override
    protected boolean isDaemon() {
        return true;
    }

    @Override
    public void doWatch() {
        log.debug("Collecting runtime metrics for instanceId={}", instanceId);
        // If collect throws a RuntimeException nothing is enqueued for that pass; BaseWatcher logs
        // it and waits the error pause.
        DiagnosticRuntimeMetric metrics = collector.collect(instanceId);
        // The event carries this instance's id and the local time of enqueueing, not the time the
        // metrics were taken inside collect.
        queue.enqueue(new DiagnosticEvent(
                instanceId,
                DiagnosticEventCode.RUNTIME_METRICS,
                metrics,
                LocalDateTime.now()
        ));
    }
}
