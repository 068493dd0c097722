/*
 * Records entry into a node, with a variable snapshot that the supplier builds only when
 * getVariables is first called.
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
public class EnterNodeEvent extends Event {

    private final String nodeId;

    @Setter
    private List<Variable> variables;

    @Getter(AccessLevel.NONE)
    private transient Supplier<List<Variable>> variablesSupplier;

    public EnterNodeEvent(String flowName, String nodeId, Supplier<List<Variable>> variablesSupplier) {
        super(flowName);
        this.nodeId = nodeId;
        this.variablesSupplier = variablesSupplier;
    }

    @Override
    public List<Variable> getVariables() {
        // A list stored through setVariables before the first read wins and the supplier never
        // runs; otherwise the supplier runs once and is cleared.
        if (variables == null && variablesSupplier != null) {
            variables = variablesSupplier.get();
            variablesSupplier = null;
        }
        return variables != null ? variables : Collections.emptyList();
    }

    @Override
    public String print() {
        return String.format("[ %s ] enter flow %s node ", nodeId, getFlowName());
    }


}
