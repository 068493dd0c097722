/*
 * Records a move from a source node to a target node, together with the transition's condition
 * string; all fields are final.
 */
package io.oblevik.runtime.flow.trace;

import lombok.Getter;

@Getter
public class TransitionEvent extends Event {

    private final String sourceId;
    private final String targetId;
    private final String condition;

    public TransitionEvent(String flowName, String sourceId, String targetId, String condition) {
        super(flowName);
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.condition = condition;
    }

    @Override
    public String print() {
        // Only the source and target ids are printed; the condition is reachable through its
        // getter.
        return String.format("[ %s ] transition to [ %s ]", sourceId, targetId);
    }

}
