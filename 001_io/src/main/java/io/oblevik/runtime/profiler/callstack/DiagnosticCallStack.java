package io.oblevik.runtime.profiler.callstack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Per-thread call stack recorder for diagnostic events.
 * 
 * Records start/stop events during runtime execution to enable performance analysis
 * and debugging. Uses ThreadLocal storage for thread-safe per-request recording.
 * 
 * Usage:
 * <pre>
 * DiagnosticCallStack callStack = DiagnosticCallStack.current();
 * callStack.pushStart(elementName, ElementType.PARAMETER);
 * try {
 *     // execute parameter evaluation
 * } finally {
 *     callStack.pushStop(elementName, ElementType.PARAMETER);
 * }
 * </pre>
 */
public class DiagnosticCallStack {
    
    /**
     * The list of recorded events.
     */
    private final List<DiagnosticCallStackEvent> events;
    
    /**
     * ThreadLocal storage for per-request call stack instances.
     */
    private static final ThreadLocal<DiagnosticCallStack> INSTANCE = ThreadLocal.withInitial(DiagnosticCallStack::new);
    
    /**
     * Private constructor - use current() to get instance.
     */
    private DiagnosticCallStack() {
        // Events are appended in call order, and the generator relies on that order to rebuild
        // nesting.
        this.events = new ArrayList<>();
    }
    
    /**
     * Get the current thread's diagnostic call stack.
     * Creates a new instance if one doesn't exist for this thread.
     * 
     * @return the current thread's call stack
     */
    public static DiagnosticCallStack current() {
        return INSTANCE.get();
    }
    
    /**
     * Clear the current thread's call stack.
     * Should be called after flushing data to prevent memory leaks.
     */
    public static void clear() {
        // Removes the thread's instance, so the next current() call returns a fresh empty stack.
        // Interceptors then treat their next call as top level again.
        INSTANCE.remove();
    }
    
    /**
     * Record a start event.
     * 
     * @param elementName the element name
     * @param elementType the element type
     */
    public void pushStart(String elementName, DiagnosticCallStackEvent.ElementType elementType) {
        // Balance is not checked here. Every pushStart must be matched by a pushStop with the same
        // name, or the summary tree is wrong.
        DiagnosticCallStackEvent event = DiagnosticCallStackEvent.start(elementName, elementType);
        events.add(event);
    }
    
    /**
     * Record a stop event.
     * 
     * @param elementName the element name
     * @param elementType the element type
     */
    public void pushStop(String elementName, DiagnosticCallStackEvent.ElementType elementType) {
        DiagnosticCallStackEvent event = DiagnosticCallStackEvent.stop(elementName, elementType);
        events.add(event);
    }
    
    /**
     * Get the recorded events.
     * 
     * @return unmodifiable list of events
     */
    public List<DiagnosticCallStackEvent> getEvents() {
        // Read-only view of the live list, not a copy, so it reflects events added later.
        return Collections.unmodifiableList(events);
    }
    
    /**
     * Check if any events have been recorded.
     * 
     * @return true if no events recorded
     */
    public boolean isEmpty() {
        // Interceptors use this to tell a root call (empty) from a nested one.
        return events.isEmpty();
    }
}
