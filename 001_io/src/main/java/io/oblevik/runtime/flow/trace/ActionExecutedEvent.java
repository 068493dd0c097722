/*
 * Records that an action ran on a node, with the action, its result and a variable snapshot that
 * is built lazily. The snapshot comes from the supplier on the first getVariables call, unless
 * setVariables stored a list first.
 */
package io.oblevik.runtime.flow.trace;

import io.oblevik.runtime.flow.Action;
import io.oblevik.runtime.flow.Variable;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ActionExecutedEvent extends Event {

    private final String nodeId;

    private final Action action;

    private Object result;

    private List<Variable> variables;

    /**
     * Kept out of the class-level getter and setter and marked transient, so it is reachable only
     * through getVariables.
     */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private transient Supplier<List<Variable>> variablesSupplier;

    public ActionExecutedEvent(String flowName, String nodeId, Action action, Object result, Supplier<List<Variable>> variablesSupplier) {
        super(flowName);
        this.nodeId = nodeId;
        this.action = action;
        this.result = result;
        this.variablesSupplier = variablesSupplier;
    }

    @Override
    public List<Variable> getVariables() {
        // Runs the supplier at most once and then drops it, so later calls reuse the cached list;
        // if the supplier returns null, an empty list is returned and the supplier is not retried.
        if (variables == null && variablesSupplier != null) {
            variables = variablesSupplier.get();
            variablesSupplier = null;
        }
        return variables != null ? variables : Collections.emptyList();
    }

    @Override
    public String print() {
        // Example: flow f, node n1, output variable x, type T and value v print "f: [ n1 ] action
        // executed x := T/v".
        return String.format("%s: [ %s ] action executed %s := %s/%s", getFlowName(), nodeId, output(), action.getType(), action.getValue());
    }

    private String output() {
        return action.getOutputVariable();
    }

}
