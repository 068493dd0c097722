package io.oblevik.runtime.profiler.callstack;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Represents a single event in a diagnostic call stack.
 * 
 * Events are recorded during runtime execution to track the sequence of method calls
 * and their timing for performance analysis and debugging purposes.
 *
 * When {@link DiagnosticAttributeInterceptor} observes the outermost root-level attribute
 * call in a thread, the flat list of recorded events is given to
 * {@link DiagnosticCallStackSummaryGenerator} and converted into a summary tree.
 * A nested attribute — one triggered from inside another domain attribute's getValue —
 * is captured as a subtree within its parent's tree; its START/STOP events appear inside
 * the parent event stream and only the parent's summary is flushed.
 * 
 * Each event captures:
 * - Type: START or STOP
 * - Time: Nanosecond precision timestamp
 * - ElementName: Name identifying the method/component
 * - ElementType: Category of the element being invoked
 */
@Getter
@EqualsAndHashCode
@ToString
public class DiagnosticCallStackEvent {
    
    /**
     * The type of event: START or STOP.
     */
    private final Type type;
    
    /**
     * Nanosecond precision timestamp when the event occurred.
     */
    private final long timeNanos;
    
    /**
     * Identifier for the method/component being invoked.
     */
    private final String elementName;
    
    /**
     * The category of element being invoked.
     */
    private final ElementType elementType;
    
    /**
     * Enum representing the type of event.
     */
    public enum Type {
        /**
         * Marks the beginning of a method/component invocation.
         */
        START,
        
        /**
         * Marks the end of a method/component invocation.
         */
        STOP
    }
    
    /**
     * Enum representing the category of elements being tracked.
     */
    public enum ElementType {
        /**
         * Parameter evaluation.
         */
        PARAMETER,
        
        /**
         * Runtime function execution.
         */
        FUNCTION,
        
        /**
         * Flow-based service business logic.
         */
        FLOW,
        
        /**
         * Domain model entity operations.
         */
        DOMAIN,
        
        /**
         * Domain attribute evaluation.
         */
        DOMAIN_ATTRIBUTE
    }
    
    /**
     * Private constructor - use the static factory methods.
     */
    private DiagnosticCallStackEvent(Type type, long timeNanos, String elementName, ElementType elementType) {
        // Fields are final and set once; an event is immutable after creation.
        this.type = type;
        this.timeNanos = timeNanos;
        this.elementName = elementName;
        this.elementType = elementType;
    }
    
    /**
     * Create a START event with the given element information.
     * The timestamp is automatically captured using System.nanoTime().
     * 
     * @param elementName the identifier for the element
     * @param elementType the category of element
     * @return a new START event
     */
    public static DiagnosticCallStackEvent start(String elementName, ElementType elementType) {
        // System.nanoTime is monotonic but has no fixed origin. Only differences between events on
        // the same JVM are meaningful, never absolute values.
        return new DiagnosticCallStackEvent(Type.START, System.nanoTime(), elementName, elementType);
    }
    
    /**
     * Create a STOP event with the given element information.
     * The timestamp is automatically captured using System.nanoTime().
     * 
     * @param elementName the identifier for the element
     * @param elementType the category of element
     * @return a new STOP event
     */
    public static DiagnosticCallStackEvent stop(String elementName, ElementType elementType) {
        // The STOP timestamp minus the matching START timestamp gives the element's total duration
        // in the generator.
        return new DiagnosticCallStackEvent(Type.STOP, System.nanoTime(), elementName, elementType);
    }
}
