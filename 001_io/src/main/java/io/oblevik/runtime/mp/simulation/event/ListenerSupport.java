/*
 * Keeps a list of listeners in registration order, with no duplicates. Every read and write locks
 * on the list itself. Readers get a copy taken under that lock, so later registrations or removals
 * do not change a list a caller is already iterating.
 */
package io.oblevik.runtime.mp.simulation.event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.IterableUtils;

/**
 * usage:
 *   public class MyClass extends ListenerSupport<SomeEventListener> {
 *   }
 *
 *
 */
public class ListenerSupport<T> {

    private final List<T> listeners = new ArrayList<>();

    public void registerListener(final T listener) {

        synchronized (listeners) {
            // contains compares with equals, so a listener equal to one already registered is
            // ignored.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

    }

    public void registerListeners(final Collection<T> listeners) {

        if (CollectionUtils.isNotEmpty(listeners)) {
            // Holding the lock across the loop adds the whole batch in one step; the lock taken
            // again inside registerListener is reentrant, so it does not block.
            synchronized (this.listeners) {
                for (final T handler : listeners) {
                    registerListener(handler);
                }
            }
        }
    }

    public void unRegisterListener(final T listener) {
        if (listener == null) {
            return;
        }
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public List<T> getListeners() {

        synchronized (listeners) {
            if (IterableUtils.isEmpty(listeners)) {
                // An empty list returns the shared immutable empty list rather than a new copy.
                return Collections.emptyList();
            }
            return new ArrayList<>(listeners);
        }

    }
}
