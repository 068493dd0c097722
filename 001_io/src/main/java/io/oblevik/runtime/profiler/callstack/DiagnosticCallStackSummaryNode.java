package io.oblevik.runtime.profiler.callstack;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * Aggregated node in the summary tree produced by {@link DiagnosticCallStackSummaryGenerator}.
 *
 * A node represents one or more invocations of the same element (same elementType + elementName).
 * Sibling invocations are merged into a single node by summing durations and incrementing
 * invocationCount — to get per-invocation averages use {@link #getAvgTotalDurationNanos()}
 * and {@link #getAvgSelfDurationNanos()}.
 *
 * Nested attribute calls (e.g. attr_1 reading {attr_2}) are captured as a subtree
 * *inside* the parent's tree; every inner element contributes a child node with its own
 * invocationCount/durations.
 */
@Getter
public class DiagnosticCallStackSummaryNode {

    private final String elementName;

    private final DiagnosticCallStackEvent.ElementType elementType;

    private final long startTimeNanos;

    private final int depth;

    private final List<DiagnosticCallStackSummaryNode> children;

    private long endTimeNanos;

    /**
     * Sum of totalDurationNanos across all node-instances merged into this node.
     * Equal to {@code avgTotalDurationNanos * invocationCount}.
     */
    private long totalDurationNanos;

    /**
     * Sum of selfDurationNanos across all node-instances merged into this node.
     */
    private long selfDurationNanos;

    /**
     * Number of times this element appeared under this parent.
     * {@code avgTotalDurationNanos = totalDurationNanos / invocationCount}.
     */
    private int invocationCount;

    DiagnosticCallStackSummaryNode(String elementName,
                                   DiagnosticCallStackEvent.ElementType elementType,
                                   long startTimeNanos,
                                   int depth) {
        // A fresh node counts as one invocation; its durations stay 0 until finish is called.
        this(elementName, elementType, startTimeNanos, depth, new ArrayList<>(), 0L, 0L, 0L, 1);
    }

    @JsonCreator
    public DiagnosticCallStackSummaryNode(
            @JsonProperty("elementName") String elementName,
            @JsonProperty("elementType") DiagnosticCallStackEvent.ElementType elementType,
            @JsonProperty("startTimeNanos") long startTimeNanos,
            @JsonProperty("depth") int depth,
            @JsonProperty("children") List<DiagnosticCallStackSummaryNode> children,
            @JsonProperty("endTimeNanos") long endTimeNanos,
            @JsonProperty("totalDurationNanos") long totalDurationNanos,
            @JsonProperty("selfDurationNanos") long selfDurationNanos,
            @JsonProperty("invocationCount") int invocationCount) {
        this.elementName = elementName;
        this.elementType = elementType;
        this.startTimeNanos = startTimeNanos;
        this.depth = depth;
        // The list passed in is copied, so later addChild calls do not change the caller's list.
        this.children = children != null ? new ArrayList<>(children) : new ArrayList<>();
        this.endTimeNanos = endTimeNanos;
        this.totalDurationNanos = totalDurationNanos;
        this.selfDurationNanos = selfDurationNanos;
        this.invocationCount = invocationCount;
    }

    void finish(long endTimeNanos) {
        this.endTimeNanos = endTimeNanos;
        // Example: start 1000, end 1600 gives a total of 600 ns.
        this.totalDurationNanos = endTimeNanos - startTimeNanos;

        long childrenDuration = children.stream()
                .mapToLong(DiagnosticCallStackSummaryNode::getTotalDurationNanos)
                .sum();

        // Continuing the example, children totalling 450 ns leave 150 ns of self time. This
        // assumes children finished before the parent, which event order guarantees.
        this.selfDurationNanos = totalDurationNanos - childrenDuration;
    }

    void addChild(DiagnosticCallStackSummaryNode child) {
        children.add(child);
    }

    /**
     * Merge another sibling node with the same elementName+elementType into this node.
     * Sums durations and invocationCount; recursively merges children by the same rule.
     * <p>
     * Note: startTimeNanos / endTimeNanos / depth of this node are left unchanged — the merged
     * node represents "this element was called N times during this parent", not a single span.
     */
    public void mergeWith(DiagnosticCallStackSummaryNode other) {
        // Example: merging two calls of 600 and 400 ns gives count 2, total 1000, and an average
        // of 500.
        this.invocationCount += other.invocationCount;
        this.totalDurationNanos += other.totalDurationNanos;
        this.selfDurationNanos += other.selfDurationNanos;

        for (DiagnosticCallStackSummaryNode otherChild : other.children) {
            DiagnosticCallStackSummaryNode matchingChild = findMatchingChild(otherChild);
            if (matchingChild != null) {
                matchingChild.mergeWith(otherChild);
            } else {
                // Unmatched children are copied, so this tree never shares nodes with the other
                // node's tree.
                this.children.add(otherChild.copy());
            }
        }
    }

    private DiagnosticCallStackSummaryNode findMatchingChild(DiagnosticCallStackSummaryNode target) {
        for (DiagnosticCallStackSummaryNode child : children) {
            // This throws NullPointerException if a child's elementName is null.
            if (child.getElementName().equals(target.getElementName())
                    && child.getElementType() == target.getElementType()) {
                return child;
            }
        }
        return null;
    }

    void replaceChildren(List<DiagnosticCallStackSummaryNode> newChildren) {
        // Clears then refills the same list, so the list returned by getChildren stays the same
        // object.
        this.children.clear();
        this.children.addAll(newChildren);
    }

    /**
     * Deep-copy this node — keeps all aggregate fields (including invocationCount) and recurses into children.
     */
    public DiagnosticCallStackSummaryNode copy() {
        DiagnosticCallStackSummaryNode copy = new DiagnosticCallStackSummaryNode(
                this.elementName,
                this.elementType,
                this.startTimeNanos,
                this.depth,
                new ArrayList<>(),
                this.endTimeNanos,
                this.totalDurationNanos,
                this.selfDurationNanos,
                this.invocationCount
        );
        for (DiagnosticCallStackSummaryNode child : children) {
            copy.addChild(child.copy());
        }
        return copy;
    }

    /**
     * Average total duration per invocation of this element.
     */
    @JsonIgnore
    public long getAvgTotalDurationNanos() {
        // Integer division truncates. For example, 1000 ns over 3 calls gives 333. A count of 0
        // returns 0 instead of dividing by zero.
        return invocationCount > 0 ? totalDurationNanos / invocationCount : 0L;
    }

    /**
     * Average self-duration per invocation of this element.
     */
    @JsonIgnore
    public long getAvgSelfDurationNanos() {
        // Same truncation and zero guard as the total average.
        return invocationCount > 0 ? selfDurationNanos / invocationCount : 0L;
    }
}
