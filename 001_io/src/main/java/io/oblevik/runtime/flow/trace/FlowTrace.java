/*
 * Collects trace events in insertion order and renders them as text. Each event gets one numbered
 * line showing milliseconds since the first event, optionally followed by the variables that have
 * non-null values.
 */
package io.oblevik.runtime.flow.trace;

import io.oblevik.runtime.flow.Variable;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

public class FlowTrace {

    @Getter
    @Setter
    private List<Event> events = new ArrayList<>();

    public void addEvent(Event event) {
        events.add(event);
    }

    public void addEvents(List<Event> events) {
        this.events.addAll(events);
    }

    public String print(boolean verbose) {
        // Requires at least one event, because events.get(0) throws on an empty list; the first
        // event's timestamp becomes time zero.
        final long base = events.get(0).getCreated();
        final StringBuilder sb = new StringBuilder();
        sb.append("-".repeat(15)).append(" flow trace ").append("-".repeat(15)).append("\n\n");
        int ix = 0;
        for (final Event event : events) {
            // The counter and elapsed time are padded to widths 2 and 5; the counter starts at 1.
            sb.append(String.format("%2d : %5d : %s \n", ++ix, elapsedMillis(event.getCreated() - base), event.print()));
            if (verbose) {
                for (final Variable var : event.getVariables()) {
                    // Variables with null values are skipped; with verbose set, reading them may
                    // trigger an event's lazy supplier.
                    if (var.getValue() != null) {
                        sb.append(String.format("                %s \n", print(var)));
                    }
                }
            }
        }
        return sb.toString();
    }

    String print(Variable var) {
        return StringUtils.rightPad(var.getName(), 16) + " = " + var.getValue();
    }

    private long elapsedMillis(long time) {
        // Integer division truncates: 2,500,000 ns gives 2 ms.
        return time / 1000000;
    }
}
