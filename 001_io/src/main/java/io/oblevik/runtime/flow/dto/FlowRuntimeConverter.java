/*
 * Builds the runtime Flow model from its DTO form, either from a FlowDto or from JSON text parsed
 * first by FlowDtoConverter. Conversion is a top-down copy: each node becomes a Node whose links
 * and actions are mapped in turn, each action carries its mapped arguments, and variables are
 * copied field by field. The DTO version field is not carried into the Flow.
 */
package io.oblevik.runtime.flow.dto;

import io.oblevik.runtime.flow.Action;
import io.oblevik.runtime.flow.ActionArgument;
import io.oblevik.runtime.flow.Flow;
import io.oblevik.runtime.flow.Link;
import io.oblevik.runtime.flow.Node;
import io.oblevik.runtime.flow.Variable;

import java.util.List;

public final class FlowRuntimeConverter {

    /**
     * Malformed JSON surfaces as a RuntimeException from FlowDtoConverter before any mapping
     * happens.
     */
    public static Flow convert(String flowString) {
        FlowDto flowDto = FlowDtoConverter.convertToDto(flowString);
        return convert(flowDto);
    }
    public static Flow convert(FlowDto flowDto) {
        // Argument names are passed as the DTO's LinkedHashSet, ordered as declared; the FlowDto
        // getters have already turned null collections into empty ones.
        return Flow.builder()
                .arguments(flowDto.getArguments())
                .variables(mapVariables(flowDto.getVariables()))
                .nodes(mapNodes(flowDto.getNodes()))
                .startNodeId(flowDto.getStartNodeId())
                .build();
    }

    private static List<Node> mapNodes(List<NodeDto> nodes) {
        // Stream.toList returns unmodifiable lists, so these mapped lists reject add or remove.
        return nodes.stream()
                .map(n -> Node.builder()
                        .id(n.getId())
                        .defaultNextNode(n.getDefaultNextNode())
                        .links(mapLinks(n.getLinks()))
                        .actions(mapActions(n.getActions()))
                        .build())
                .toList();
    }

    private static List<Action> mapActions(List<ActionDto> actions) {
        return actions.stream()
                .map(a -> Action.builder()
                        .value(a.getValue())
                        .outputVariable(a.getOutputVariable())
                        .type(a.getType())
                        .arguments(mapArguments(a.getArguments()))
                        .build())
                .toList();
    }

    private static List<ActionArgument> mapArguments(List<ActionArgumentDto> arguments) {
        // The argument's source field becomes sourceType; values stay untyped Objects.
        return arguments.stream().map(a ->
                ActionArgument.builder()
                        .value(a.getValue())
                        .sourceType(a.getSource())
                        .build())
                .toList();
    }

    private static List<Link> mapLinks(List<LinkDto> links) {
        // Reads the package-private fields directly, so a missing condition or target reaches the
        // builder as null.
        return links.stream().map(l ->
            Link.builder()
                    .condition(l.condition)
                    .target(l.target)
                    .build())
                .toList();
    }

    private static List<Variable> mapVariables(List<VariableDto> variables) {
        return variables.stream()
                .map(v -> Variable.builder()
                        .name(v.getName())
                        .type(v.getType())
                        .value(v.getValue())
                        .returned(v.isReturned())
                        .build())
                .toList();
    }

    private FlowRuntimeConverter() { }
}
