package io.oblevik.runtime.profiler.callstack;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

/**
 * Aggregated call stack summary with metadata.
 *
 * Internally the traversal is represented by a {@link DiagnosticCallStackSummaryNode} tree.
 */
@Getter
public class DiagnosticCallStackSummary {

    /**
     * Root node of the aggregated call tree. Sibling invocations of the same
     * elementType+elementName are collapsed, so a loop of 128 calls appears as a
     * single child node with {@code invocationCount=128}.
     */
    private final DiagnosticCallStackSummaryNode rootNode;

    /**
     * Total duration of the root node (nanoseconds).
     */
    private final long totalDurationNanos;

    @JsonCreator
    public DiagnosticCallStackSummary(@JsonProperty("rootNode") DiagnosticCallStackSummaryNode rootNode,
                                      @JsonProperty("totalDurationNanos") long totalDurationNanos) {
        // rootNode may be null when no events were recorded; the generator then passes a total of
        // 0.
        this.rootNode = rootNode;
        this.totalDurationNanos = totalDurationNanos;
    }

    public DiagnosticCallStackSummary copy() {
        // Deep copy of the tree. This throws if rootNode is null.
        return new DiagnosticCallStackSummary(rootNode.copy(), totalDurationNanos);
    }
}
