/*
 * A bounded in-memory buffer of diagnostic events between producers and a batch consumer. enqueue
 * defers to the configured overflow strategy, which decides what happens when the deque is full
 * and updates the shared metrics. drainBatch removes up to batchSize events from the head.
 * Capacity is read only here in the constructor.
 */
package io.oblevik.runtime.diagnostic.queue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

public class DiagnosticQueue {

    private final DiagnosticQueueConfig config;
    private final LinkedBlockingDeque<DiagnosticEvent> deque;
    private final DiagnosticQueueMetrics metrics;

    public DiagnosticQueue(DiagnosticQueueConfig config) {
        this.config = config;
        // LinkedBlockingDeque rejects a capacity of zero or less with IllegalArgumentException.
        this.deque = new LinkedBlockingDeque<>(config.getCapacity());
        this.metrics = new DiagnosticQueueMetrics();
    }

    public boolean enqueue(DiagnosticEvent event) {
        return config.getOverflowStrategy().enqueue(event, deque, metrics);
    }

    public List<DiagnosticEvent> drainBatch() {
        int batchSize = config.getBatchSize();
        List<DiagnosticEvent> list = new ArrayList<>(batchSize);
        // drainTo does not wait. On an empty queue it returns an empty list and a flush of 0 is
        // recorded. Flushed counts events removed from the queue, not events persisted.
        deque.drainTo(list, batchSize);
        metrics.recordFlushed(list.size());
        return list;
    }

    public int size() {
        return deque.size();
    }

    public void clear() {
        // Events removed by clear are counted neither as dropped nor as flushed.
        deque.clear();
    }

    public DiagnosticQueueMetrics getMetrics() {
        return metrics;
    }

    public DiagnosticQueueConfig getConfig() {
        return config;
    }
}
