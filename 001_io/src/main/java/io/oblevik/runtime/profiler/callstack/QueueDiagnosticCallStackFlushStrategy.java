package io.oblevik.runtime.profiler.callstack;

import io.oblevik.runtime.diagnostic.callstack.DiagnosticCallStackReport;
import io.oblevik.runtime.diagnostic.queue.DiagnosticEvent;
import io.oblevik.runtime.diagnostic.queue.DiagnosticEventCode;
import io.oblevik.runtime.diagnostic.queue.DiagnosticQueue;

import java.time.LocalDateTime;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Flush strategy that enqueues aggregated call stack summaries into the diagnostic queue
 * for offline analysis and persistence.
 *
 * Each summary is wrapped into a {@link DiagnosticCallStackReport}. Any enqueue-time
 * failure is caught and logged; the call stack is always cleared in the finally block
 * to prevent ThreadLocal leakage.
 *
 * @see DiagnosticCallStackFlushStrategy
 * @see DiagnosticCallStackSummary
 * @see DiagnosticCallStackReport
 * @see DiagnosticQueue
 */
@Slf4j
@RequiredArgsConstructor
public class QueueDiagnosticCallStackFlushStrategy implements DiagnosticCallStackFlushStrategy {

    private final DiagnosticQueue diagnosticQueue;

    @Override
    public void flush(String elementName,
                      DiagnosticCallStackEvent.ElementType elementType,
                      DiagnosticCallStackSummary callStack,
                      String instanceId) {
        // Every step of building and enqueuing the report sits inside try, so any runtime failure
        // is logged rather than thrown back into attribute resolution.
        try {
            DiagnosticCallStackReport report = new DiagnosticCallStackReport();
            report.setInstanceId(instanceId);
            report.setElementName(elementName);
            report.setElementType(elementType);
            // The same timestamp is used as the report's createDate and as the queued event's
            // time.
            report.setCreateDate(LocalDateTime.now());
            report.setTotalDurationNanos(callStack.getTotalDurationNanos());
            // The summary is stored by reference, not copied.
            report.setSummary(callStack);
            diagnosticQueue.enqueue(new DiagnosticEvent(
                    instanceId,
                    DiagnosticEventCode.CALL_STACK_REPORT,
                    report,
                    report.getCreateDate()
            ));
        } catch (RuntimeException e) {
            // The exception goes last after the placeholders, so SLF4J logs its stack trace as
            // well as the message.
            log.error(
                    "Failed to enqueue call-stack report for element={} (type={}): {}",
                    elementName,
                    elementType,
                    e.getMessage(),
                    e
            );
        } finally {
            // Runs even if enqueuing fails, so the thread's next root call starts with an empty
            // stack. Without it, later calls would look nested and never flush.
            DiagnosticCallStack.clear();
        }
    }
}
