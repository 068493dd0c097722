/*
 * Carries a whole flow in serializable form: ordered argument names, variables, nodes, the start
 * node id and a version string. Its getters turn null collections into empty ones, so converters
 * can iterate without null checks.
 */
package io.oblevik.runtime.flow.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FlowDto {
    private LinkedHashSet<String> arguments;
    private List<VariableDto> variables;
    private List<NodeDto> nodes;
    private String startNodeId;
    private String version;

    /**
     * The empty set is created anew on each call and is not stored in the field.
     */
    public LinkedHashSet<String> getArguments() {
        return arguments != null ? arguments : new LinkedHashSet<>();
    }

    public List<VariableDto> getVariables() {
        return variables != null ? variables : Collections.emptyList();
    }

    public List<NodeDto> getNodes() {
        return nodes != null ? nodes : Collections.emptyList();
    }
}
