package io.oblevik.runtime.mp.simulation.event;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * Event of a running simulation, sent to its {@link SimulationListener}s.
 */
@Getter
@ToString
@RequiredArgsConstructor
public class SimulationEvent {

    private final String type;
    private final Object payload;

}
