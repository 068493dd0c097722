/*
 * Whether a property exists only in memory or is persistent.
 */
package io.oblevik.runtime.model.value;

public enum EntityState {

    TRANSIENT,
    PERSISTENT
}
