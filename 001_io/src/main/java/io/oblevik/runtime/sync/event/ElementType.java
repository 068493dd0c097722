/*
 * Two element kinds, PARAMETER and FUNCTION, used by sync events.
 */
package io.oblevik.runtime.sync.event;

public enum ElementType {
    PARAMETER, FUNCTION;
}
