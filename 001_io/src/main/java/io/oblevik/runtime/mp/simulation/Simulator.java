/*
 * Declares a simulation that is initialized from a source object, with or without a type string,
 * takes listeners, and runs on execute.
 */
package io.oblevik.runtime.mp.simulation;

import io.oblevik.runtime.mp.simulation.event.SimulationListener;

public interface Simulator {

    void initialize(Object source);

    void initialize(Object source, String type);

    void registerListeners(SimulationListener...listeners);

    void execute();

}
