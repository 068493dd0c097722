/*
 * Single-method contract that turns any value into text.
 */
package io.oblevik.runtime.engine.util;

@FunctionalInterface
public interface Formatter {

    String format(Object value);
}
