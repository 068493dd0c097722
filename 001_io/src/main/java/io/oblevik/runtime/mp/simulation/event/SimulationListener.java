/*
 * Single-method callback that receives a SimulationEvent; a lambda can implement it.
 */
package io.oblevik.runtime.mp.simulation.event;

@FunctionalInterface
public interface SimulationListener {

    void onEvent(SimulationEvent event);
}
