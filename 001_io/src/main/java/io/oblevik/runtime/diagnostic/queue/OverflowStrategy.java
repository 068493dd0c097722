/*
 * Policies for adding an event to the deque, each of which also updates the metrics. DROP_OLDEST
 * always accepts the new event by removing events from the head. DROP_NEWEST refuses the new event
 * and returns false. BLOCK waits until there is space.
 */
package io.oblevik.runtime.diagnostic.queue;

import java.util.concurrent.LinkedBlockingDeque;

public enum OverflowStrategy {

    DROP_OLDEST {
        @Override
        public boolean enqueue(DiagnosticEvent event, LinkedBlockingDeque<DiagnosticEvent> deque,
                DiagnosticQueueMetrics metrics) {
            // The loop is needed because another producer may fill the freed slot before the
            // retry. Each head removed counts as one drop; for example, with capacity 2 holding A
            // and B, adding C removes A, records 1 drop, and then stores C.
            while (!deque.offerLast(event)) {
                deque.pollFirst();
                metrics.recordDropped();
            }
            metrics.recordEnqueued();
            return true;
        }
    },

    DROP_NEWEST {
        @Override
        public boolean enqueue(DiagnosticEvent event, LinkedBlockingDeque<DiagnosticEvent> deque,
                DiagnosticQueueMetrics metrics) {
            // offerLast returns false at once when the deque is full, so the new event is the one
            // lost.
            if (deque.offerLast(event)) {
                metrics.recordEnqueued();
                return true;
            }
            metrics.recordDropped();
            return false;
        }
    },

    BLOCK {
        @Override
        public boolean enqueue(DiagnosticEvent event, LinkedBlockingDeque<DiagnosticEvent> deque,
                DiagnosticQueueMetrics metrics) {
            try {
                // put waits with no timeout. On interrupt, the thread's interrupt flag is set
                // again before the unchecked exception is thrown, so callers can still see it.
                deque.put(event);
                metrics.recordEnqueued();
                return true;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException("Interrupted while waiting to enqueue diagnostic event", e);
            }
        }
    };

    public abstract boolean enqueue(DiagnosticEvent event, LinkedBlockingDeque<DiagnosticEvent> deque,
            DiagnosticQueueMetrics metrics);
}
