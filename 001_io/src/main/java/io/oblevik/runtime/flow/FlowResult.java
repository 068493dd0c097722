/*
 * Output of a flow run: the returned variables' non-null values by name, plus the trace of events
 * recorded along the way.
 */
package io.oblevik.runtime.flow;

import io.oblevik.runtime.flow.trace.Event;
import io.oblevik.runtime.flow.trace.FlowTrace;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class FlowResult {

    private Map<String, Object> result;
    private FlowTrace trace = new FlowTrace();

    public void addEvent(Event event) {
        trace.addEvent(event);
    }

    public void addEvents(List<Event> events) {
        trace.addEvents(events);
    }

    /**
     * The verbose flag goes to the trace's printer, and the result map follows after a blank line.
     */
    public String print(boolean verbose) {
        return trace.print(verbose) + "\n\nresult: " + result;
    }

    public String print() {
        return print(false);
    }

}
