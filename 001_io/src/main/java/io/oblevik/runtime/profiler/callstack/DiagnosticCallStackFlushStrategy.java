package io.oblevik.runtime.profiler.callstack;

/**
 * Strategy interface for persisting diagnostic call stack summary data.
 * 
 * Implementations of this interface define how to store or transmit
 * {@link DiagnosticCallStackSummary} results for later analysis or debugging.
 */
@FunctionalInterface
public interface DiagnosticCallStackFlushStrategy {
    
    /**
     * Persist or transmit the call stack summary data.
     * 
     * @param elementName the name of the root element that initiated the call stack
     * @param elementType the type of the root element
     * @param callStack the aggregated call stack summary to be persisted
     * @param instanceId the instance ID of the runtime that collected this call stack
     */
    void flush(String elementName, 
               DiagnosticCallStackEvent.ElementType elementType, 
               DiagnosticCallStackSummary callStack,
               String instanceId);
}
