/*
 * Sends each event to a snapshot of the registered listeners in registration order; subclasses can
 * override the per-listener step.
 */
package io.oblevik.runtime.mp.simulation.event;

public class SimulationListenerSupport extends ListenerSupport<SimulationListener> {

    public void dispatchEvent(SimulationEvent event) {
        for (final SimulationListener listener : getListeners()) {
            dispatchEvent(event, listener);
        }
    }

    protected void dispatchEvent(SimulationEvent event, SimulationListener listener) {
        listener.onEvent(event);
    }

}
