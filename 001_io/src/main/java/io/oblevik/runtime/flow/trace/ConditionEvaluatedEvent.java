/*
 * Records the boolean outcome of evaluating a condition string on a node; every field is final and
 * set only in the constructor.
 */
package io.oblevik.runtime.flow.trace;

import lombok.Getter;

@Getter
public class ConditionEvaluatedEvent extends Event {

    private final String nodeId;
    private final String condition;
    private final boolean result;

    public ConditionEvaluatedEvent(String flowName, String nodeId, String condition, boolean result) {
        super(flowName);
        this.nodeId = nodeId;
        this.condition = condition;
        this.result = result;
    }

    @Override
    public String print() {
        // The flow name is left out; node n2, condition "a > 1" and true print "[ n2 ] condition
        // evaluated [ a > 1 ] -> true".
        return String.format("[ %s ] condition evaluated [ %s ] -> %s", nodeId, condition, result);
    }

}
