/*
 * Records leaving a node, carrying a variable snapshot that a supplier builds only if getVariables
 * is called, for instance when FlowTrace prints verbosely.
 */
package io.oblevik.runtime.flow.trace;

import io.oblevik.runtime.flow.Variable;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

@Getter
public class LeaveNodeEvent extends Event {

    private final String nodeId;

    @Setter
    private List<Variable> variables;

    @Getter(AccessLevel.NONE)
    private transient Supplier<List<Variable>> variablesSupplier;

    public LeaveNodeEvent(String flowName, String nodeId, Supplier<List<Variable>> variablesSupplier) {
        super(flowName);
        this.nodeId = nodeId;
        this.variablesSupplier = variablesSupplier;
    }

    @Override
    public List<Variable> getVariables() {
        // A null supplier result leaves variables null and clears the supplier, so this call and
        // every later call return an empty list.
        if (variables == null && variablesSupplier != null) {
            variables = variablesSupplier.get();
            variablesSupplier = null;
        }
        return variables != null ? variables : Collections.emptyList();
    }

    @Override
    public String print() {
        // Neither the flow name nor the variables appear in this line.
        return String.format("[ %s ] leaving node", nodeId);
    }

}
