/*
 * Step of a flow whose actions run in order, then links are tried in order; the first passing link
 * wins, otherwise defaultNextNode is followed.
 */
package io.oblevik.runtime.flow;

import jakarta.annotation.Nullable;

import java.util.Collections;
import java.util.List;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class Node {

    private String id;
    private List<Action> actions;
    private List<Link> links;

    /**
     * Null or an unknown id ends the flow.
     */
    @Nullable
    private String defaultNextNode;

    public List<Link> getLinks() {
        return links != null ? links : Collections.emptyList();
    }

    @Override
    public String toString() {
        return "Node[" + id + "]";
    }
}
