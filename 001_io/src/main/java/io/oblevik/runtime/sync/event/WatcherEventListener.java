/*
 * Callback receiving each WatcherEvent through one method, usable as a lambda.
 */
package io.oblevik.runtime.sync.event;

@FunctionalInterface
public interface WatcherEventListener {

    void onWatcherEvent(WatcherEvent event);
}
