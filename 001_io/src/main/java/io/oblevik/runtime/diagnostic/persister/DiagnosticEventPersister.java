/*
 * Sets the contract for writing one kind of diagnostic event: an implementation names its event
 * code, the Java type of its payload, and a batch save. The default persist method filters the
 * events by payload type, logs the count, and then calls saveBatch once.
 */
package io.oblevik.runtime.diagnostic.persister;

import io.oblevik.runtime.diagnostic.queue.DiagnosticData;
import io.oblevik.runtime.diagnostic.queue.DiagnosticEvent;
import io.oblevik.runtime.diagnostic.queue.DiagnosticEventCode;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface DiagnosticEventPersister<T extends DiagnosticData> {

    Logger log = LoggerFactory.getLogger(DiagnosticEventPersister.class);

    DiagnosticEventCode supportedCode();

    Class<T> dataType();

    void saveBatch(List<T> items);

    default void persist(List<DiagnosticEvent> events) {
        List<T> items = new ArrayList<>(events.size());
        for (DiagnosticEvent event : events) {
            // Filtering is by payload class only; eventCode is never checked. A null payload fails
            // isInstance and is skipped. If nothing matches, saveBatch is not called.
            if (dataType().isInstance(event.data())) {
                items.add(dataType().cast(event.data()));
            }
        }
        if (items.isEmpty()) {
            return;
        }

        log.info("Persisting {} diagnostic event(s) of code {}", items.size(), supportedCode());
        saveBatch(items);
    }
}
