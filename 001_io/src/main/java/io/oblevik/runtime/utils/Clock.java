/*
 * Single-method time source returning a long timestamp.
 */
package io.oblevik.runtime.utils;

@FunctionalInterface
public interface Clock {

    long getTime();
}
