/*
 * Two event kinds: an element was REMOVED or CHANGED.
 */
package io.oblevik.runtime.sync.event;

public enum EventType {
    REMOVED, CHANGED;
}
