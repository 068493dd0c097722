/*
 * Moves diagnostic events from a queue into storage. flush repeatedly drains a batch, groups it by
 * event code and passes each group to the persister registered for that code. Each group is
 * retried up to the configured number of attempts, with a linearly growing pause between attempts.
 * A failing group does not stop the other groups in its batch, but the last failure is rethrown
 * afterwards and ends the flush loop.
 */
package io.oblevik.runtime.diagnostic.flush;

import io.oblevik.runtime.diagnostic.persister.DiagnosticEventPersister;
import io.oblevik.runtime.diagnostic.queue.DiagnosticEvent;
import io.oblevik.runtime.diagnostic.queue.DiagnosticEventCode;
import io.oblevik.runtime.diagnostic.queue.DiagnosticQueue;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drains the shared {@link DiagnosticQueue}, groups events by
 * {@link DiagnosticEventCode} and hands each group to the matching
 * {@link DiagnosticEventPersister}. A group is written with a persist-retry loop; after
 * exhausting retries the failure is logged and rethrown once all groups of the batch were tried.
 */
public class DiagnosticFlushService {

    private static final Logger log = LoggerFactory.getLogger(DiagnosticFlushService.class);

    private final DiagnosticQueue queue;
    private final Map<DiagnosticEventCode, DiagnosticEventPersister<?>> persisters;
    private final DiagnosticFlushConfig config;

    public DiagnosticFlushService(DiagnosticQueue queue,
                                  List<DiagnosticEventPersister<?>> persisters,
                                  DiagnosticFlushConfig config) {
        this.queue = queue;
        // Keyed by each persister's supportedCode; if two persisters report the same code, the
        // later one in the list replaces the earlier.
        this.persisters = new EnumMap<>(DiagnosticEventCode.class);
        for (DiagnosticEventPersister<?> persister : persisters) {
            this.persisters.put(persister.supportedCode(), persister);
        }
        this.config = config;
    }

    /**
     * Drains and persists batches until the queue is empty or {@code shouldContinue} turns
     * {@code false}. Returns the number of flushed events.
     */
    public int flush(BooleanSupplier shouldContinue) {
        int totalFlushed = 0;
        // shouldContinue is checked before each drain, so a batch that has already been drained is
        // always handed to persistBatch, even if the supplier turns false in the meantime.
        while (shouldContinue.getAsBoolean()) {
            List<DiagnosticEvent> batch = queue.drainBatch();
            if (batch.isEmpty()) {
                break;
            }
            persistBatch(batch);
            // Counts every drained event, including groups dropped for lack of a persister; if
            // persistBatch throws, the exception leaves flush and the total is not returned.
            totalFlushed += batch.size();
        }
        return totalFlushed;
    }

    private void persistBatch(List<DiagnosticEvent> batch) {
        Map<DiagnosticEventCode, List<DiagnosticEvent>> grouped = groupByCode(batch);
        RuntimeException lastError = null;
        // EnumMap iteration follows the declaration order of DiagnosticEventCode, so groups are
        // written in that order.
        for (Map.Entry<DiagnosticEventCode, List<DiagnosticEvent>> entry : grouped.entrySet()) {
            try {
                persistGroupWithRetry(entry.getKey(), entry.getValue());
            } catch (RuntimeException e) {
                lastError = e; // the failed group was already logged in persistGroupWithRetry
            }
        }
        if (lastError != null) {
            // rethrow the last failure once every group has been attempted
            throw lastError;
        }
    }

    private Map<DiagnosticEventCode, List<DiagnosticEvent>> groupByCode(List<DiagnosticEvent> batch) {
        Map<DiagnosticEventCode, List<DiagnosticEvent>> grouped = new EnumMap<>(DiagnosticEventCode.class);
        for (DiagnosticEvent event : batch) {
            grouped.computeIfAbsent(event.eventCode(), k -> new ArrayList<>()).add(event);
        }
        return grouped;
    }

    private void persistGroupWithRetry(DiagnosticEventCode code, List<DiagnosticEvent> events) {
        DiagnosticEventPersister<?> persister = persisters.get(code);
        if (persister == null) {
            log.warn("No persister registered for diagnostic event code {}, dropping {} event(s)",
                    code, events.size());
            return;
        }
        // A configured value of 0 or less still yields one attempt.
        int maxAttempts = Math.max(1, config.getMaxAttempts());
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
                persister.persist(events);
                return;
            } catch (RuntimeException e) {
                log.warn("Persisting {} event(s) of code {} failed (attempt {}/{}): {}",
                        events.size(), code, attempt, maxAttempts, e.getMessage());
                if (attempt == maxAttempts) {
                    log.error("Giving up on {} event(s) of code {} after {} attempts",
                            events.size(), code, maxAttempts, e);
                    throw e;
                }
                // No pause follows the final attempt, because that attempt throws first.
                backoff(attempt);
            }
        }
    }

    private void backoff(int attempt) {
        int backoffSeconds = Math.max(0, config.getRetryBackoffSeconds());
        if (backoffSeconds <= 0) {
            return;
        }
        try {
            // The wait grows linearly: with the default of 5 seconds, attempt 1 waits 5 s and
            // attempt 2 waits 10 s. The long factor keeps the product from overflowing int.
            Thread.sleep(backoffSeconds * 1000L * attempt);
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the wait ends early, so the next attempt runs at
            // once.
            Thread.currentThread().interrupt();
        }
    }

}
