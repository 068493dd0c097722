/*
 * Describes one node action: its ActionType, a string value, the output variable name and its
 * argument list.
 */
package io.oblevik.runtime.flow.dto;

import io.oblevik.runtime.flow.ActionType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.Collections;
import java.util.List;

@Builder
@Getter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class ActionDto {
    private ActionType type;
    private String value;
    private String outputVariable;

    private List<ActionArgumentDto> arguments;

    /**
     * Null arguments read as an empty immutable list, so callers can stream them without checks.
     */
    public List<ActionArgumentDto> getArguments() {
        return arguments != null ? arguments : Collections.emptyList();
    }
}
