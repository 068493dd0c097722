/*
 * Clock backed by System.currentTimeMillis, milliseconds since the Unix epoch.
 */
package io.oblevik.runtime.utils;

public class SystemClock implements Clock {

    @Override
    public long getTime() {
        return System.currentTimeMillis();
    }
}
