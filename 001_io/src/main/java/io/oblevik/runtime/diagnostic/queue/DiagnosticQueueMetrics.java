/*
 * Running counters of queue traffic. They use LongAdder so that producers and the draining thread
 * can update them at the same time without locks. Each getter sums its own adder, so print, when
 * taken during activity, is not one consistent snapshot.
 */
package io.oblevik.runtime.diagnostic.queue;

import java.util.concurrent.atomic.LongAdder;

public class DiagnosticQueueMetrics {

    private final LongAdder totalEnqueued = new LongAdder();
    private final LongAdder totalDropped = new LongAdder();
    private final LongAdder totalFlushed = new LongAdder();

    public void recordEnqueued() {
        totalEnqueued.increment();
    }

    public void recordDropped() {
        totalDropped.increment();
    }

    public void recordFlushed(int count) {
        totalFlushed.add(count);
    }

    public long getTotalEnqueued() {
        return totalEnqueued.sum();
    }

    public long getTotalDropped() {
        return totalDropped.sum();
    }

    public long getTotalFlushed() {
        return totalFlushed.sum();
    }

    /**
     * Each adder is cleared in turn. Increments that happen at the same time as reset can be lost
     * or kept unevenly.
     */
    public void reset() {
        totalEnqueued.reset();
        totalDropped.reset();
        totalFlushed.reset();
    }

    public String print() {
        return String.format("DiagnosticQueueMetrics [enqueued=%d, dropped=%d, flushed=%d]",
                this.getTotalEnqueued(), this.getTotalDropped(), this.getTotalFlushed());
    }
}
