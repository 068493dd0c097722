/*
 * Immutable event carried through the queue: source instance, code, payload and time.
 */
package io.oblevik.runtime.diagnostic.queue;

import java.time.LocalDateTime;

public record DiagnosticEvent(
        String instanceId,
        DiagnosticEventCode eventCode,
        DiagnosticData data,
        LocalDateTime timestamp) {
}
