/*
 * Base trace event: it stamps creation time and keeps the flow name, which is returned through
 * FlowPrefix.withoutPrefix.
 */
package io.oblevik.runtime.flow.trace;

import io.oblevik.runtime.flow.FlowPrefix;
import io.oblevik.runtime.flow.Variable;

import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class Event {

    @Getter
    private final long created = System.nanoTime();

    private final String flowName;

    public String print() {
        return "event=" + getClass().getSimpleName();
    }

    public List<Variable> getVariables() {
        return Collections.emptyList();
    }

    public String getFlowName() {
        return FlowPrefix.withoutPrefix(flowName);
    }
}
