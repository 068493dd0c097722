/*
 * Mutable settings for DiagnosticQueue, with defaults of capacity 10,000, DROP_OLDEST and a batch
 * of 100. The setters return this so that calls can be chained. The queue reads capacity once,
 * when it is built. It reads the strategy and batch size on every enqueue and drain, so changing
 * those two later affects a queue that already exists.
 */
package io.oblevik.runtime.diagnostic.queue;

public class DiagnosticQueueConfig {

    public static final int DEFAULT_CAPACITY = 10_000;
    public static final OverflowStrategy DEFAULT_OVERFLOW_STRATEGY = OverflowStrategy.DROP_OLDEST;
    public static final int DEFAULT_BATCH_SIZE = 100;

    private int capacity = DEFAULT_CAPACITY;
    private OverflowStrategy overflowStrategy = DEFAULT_OVERFLOW_STRATEGY;
    private int batchSize = DEFAULT_BATCH_SIZE;

    public DiagnosticQueueConfig capacity(int capacity) {
        // No setter checks its argument. A capacity of zero or less fails only when the queue is
        // built.
        this.capacity = capacity;
        return this;
    }

    public DiagnosticQueueConfig overflowStrategy(OverflowStrategy overflowStrategy) {
        this.overflowStrategy = overflowStrategy;
        return this;
    }

    public DiagnosticQueueConfig batchSize(int batchSize) {
        this.batchSize = batchSize;
        return this;
    }

    public int getCapacity() {
        return capacity;
    }

    public OverflowStrategy getOverflowStrategy() {
        return overflowStrategy;
    }

    public int getBatchSize() {
        return batchSize;
    }

    @Override
    public String toString() {
        return String.format("capacity: %d, overflow: %s, batchSize: %d", this.capacity, this.overflowStrategy,
                this.batchSize);
    }
}
