/*
 * One step inside a node: type selects how value is run, and the result is stored in the variable
 * named by outputVariable.
 */
package io.oblevik.runtime.flow;

import java.util.Collections;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@Builder
public class Action {

    private ActionType type;
    private String value;
    private String outputVariable;

    private List<ActionArgument> arguments;

    public List<ActionArgument> getArguments() {
        return arguments != null ? arguments : Collections.emptyList();
    }
}
