package io.oblevik.runtime.profiler.callstack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Generates aggregated call stack summaries from raw call stack events.
 *
 * Aggregation behavior:
 * - Sibling invocations with the same elementType+elementName are collapsed into a
 *   single node, and their totalDurationNanos / selfDurationNanos / invocationCount
 *   are SUMMED. Use {@code avgTotalDurationNanos} / {@code avgSelfDurationNanos}
 *   (computed) for per-invocation averages.
 * - Children ordering is preserved as first-appearance order while grouping.
 */
public class DiagnosticCallStackSummaryGenerator {

    public DiagnosticCallStackSummary generate(DiagnosticCallStack diagnosticCallStack) {
        List<DiagnosticCallStackEvent> events = diagnosticCallStack.getEvents();
        DiagnosticCallStackSummaryNode rootNode = buildCallTree(events);
        aggregateChildren(rootNode);
        // An empty event list yields a null root and a total of 0, not an exception.
        long totalNanos = rootNode != null ? rootNode.getTotalDurationNanos() : 0L;
        return new DiagnosticCallStackSummary(rootNode, totalNanos);
    }

    private DiagnosticCallStackSummaryNode buildCallTree(List<DiagnosticCallStackEvent> events) {
        Deque<DiagnosticCallStackSummaryNode> callStack = new ArrayDeque<>();
        DiagnosticCallStackSummaryNode root = null;

        for (DiagnosticCallStackEvent event : events) {
            if (event.getType() == DiagnosticCallStackEvent.Type.START) {
                // Depth equals the number of still-open ancestors, so the root has depth 0.
                DiagnosticCallStackSummaryNode node = new DiagnosticCallStackSummaryNode(
                        event.getElementName(),
                        event.getElementType(),
                        event.getTimeNanos(),
                        callStack.size()
                );

                // The first START with an empty stack becomes root. A later START on an empty
                // stack would also overwrite root, dropping the earlier tree.
                if (callStack.isEmpty()) {
                    root = node;
                } else {
                    callStack.peek().addChild(node);
                }

                callStack.push(node);
            } else {
                // Assumes balanced events. A STOP with an empty stack throws
                // NoSuchElementException. STOP names are not compared to START names.
                DiagnosticCallStackSummaryNode current = callStack.pop();
                // Children have already finished by now, so their durations are final when self
                // time is computed.
                current.finish(event.getTimeNanos());
            }
        }

        return root;
    }

    private void aggregateChildren(DiagnosticCallStackSummaryNode node) {
        // Only children are merged; the root itself is never merged with anything.
        if (node == null || node.getChildren().isEmpty()) return;
        List<DiagnosticCallStackSummaryNode> aggregated = aggregateSiblings(node.getChildren());
        node.replaceChildren(aggregated);
    }

    private List<DiagnosticCallStackSummaryNode> aggregateSiblings(List<DiagnosticCallStackSummaryNode> nodes) {
        // Preserve first-appearance order while merging siblings with the same elementType+elementName.
        Map<String, DiagnosticCallStackSummaryNode> merged = new LinkedHashMap<>();
        for (DiagnosticCallStackSummaryNode node : nodes) {
            // The key joins type and name. For example, PARAMETER:rate and FUNCTION:rate stay
            // separate.
            String key = node.getElementType() + ":" + node.getElementName();
            DiagnosticCallStackSummaryNode existing = merged.get(key);
            if (existing != null) {
                // The later sibling is folded into the first occurrence and then dropped from the
                // list.
                existing.mergeWith(node);
            } else {
                merged.put(key, node);
            }
        }

        // Recursively aggregate children of each merged node.
        for (DiagnosticCallStackSummaryNode node : merged.values()) {
            // Runs after merging, so the children combined by mergeWith are aggregated as well.
            aggregateChildren(node);
        }

        return new ArrayList<>(merged.values());
    }
}
