/*
 * Callback that receives each formatted message and its level from ListenableLogger.
 */
package io.oblevik.runtime.function.log;

import org.slf4j.event.Level;

@FunctionalInterface
public interface LogListener {

    void listen(Level level, String message);
}
