package io.oblevik.runtime.profiler.callstack;

/**
 * No-operation flush strategy that provides a safe fallback when the diagnostic queue
 * is unavailable or disabled.
 *
 * Call stack data is silently discarded — no explicit logging is performed.
 */
public class NoopDiagnosticCallStackFlushStrategy implements DiagnosticCallStackFlushStrategy {

    /**
     * Unlike the queue strategy, this does not clear the thread's call stack. Events keep piling
     * up on that thread, and later calls are seen as nested.
     */
    @Override
    public void flush(String elementName,
                      DiagnosticCallStackEvent.ElementType elementType,
                      DiagnosticCallStackSummary callStack,
                      String instanceId) {
        // Intentionally empty — data is discarded.
    }
}
