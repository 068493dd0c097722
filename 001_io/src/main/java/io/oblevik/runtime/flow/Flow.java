/*
 * Definition of a flow: ordered argument names, declared variables, nodes and the start node id.
 * Collection getters return empty collections when their fields are null.
 */
package io.oblevik.runtime.flow;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
@Data
public class Flow {

    /**
     * Call values after the context are bound to these names in this order.
     */
    private LinkedHashSet<String> arguments;

    private List<Variable> variables;

    private List<Node> nodes;

    private String startNodeId;

    public LinkedHashSet<String> getArguments() {
        return arguments != null ? arguments : Sets.newLinkedHashSet();
    }

    public List<Variable> getVariables() {
        return variables != null ? variables : Collections.emptyList();
    }

    public List<Node> getNodes() {
        return nodes != null ? nodes : Collections.emptyList();
    }
}
