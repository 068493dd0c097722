/*
 * Lists the states a runtime dev session can be in.
 */
package io.oblevik.runtime.dev.perspective;

public enum RuntimeSessionStatus {

    OPEN, REJECTED, PUBLISHED;

}
