/*
 * The kinds of diagnostic event; each of the three persisters returns one as its supported code.
 */
package io.oblevik.runtime.diagnostic.queue;

public enum DiagnosticEventCode {
    RUNTIME_METRICS,
    CALL_STACK_REPORT,
    THREAD_STATE_SNAPSHOT;
}
