/*
 * Carries one flow node: its id, actions, links, an optional default next node id and a position.
 * The explicit list getters take precedence over Lombok's generated ones.
 */
package io.oblevik.runtime.flow.dto;

import jakarta.annotation.Nullable;

import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@NoArgsConstructor
@Getter
@AllArgsConstructor
@Builder
@ToString
public class NodeDto {

    private String id;

    private List<ActionDto> actions;

    private List<LinkDto> links;

    @Nullable
    private String defaultNextNode;

    private NodePositionDto position;


    public List<ActionDto> getActions() {
        // Returns an empty list when the field is null, so callers can iterate without a null
        // check; a non-null list is returned as is.
        return actions == null ? Collections.emptyList() : actions;
    }

    public List<LinkDto> getLinks() {
        return links == null ? Collections.emptyList() : links;
    }

}
