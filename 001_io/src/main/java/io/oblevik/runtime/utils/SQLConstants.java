/*
 * Holds the batch size limit of 1000; instantiation throws.
 */
package io.oblevik.runtime.utils;

public class SQLConstants {

    public static final int BATCH_LIMIT = 1000;

    private SQLConstants() {
        throw new UnsupportedOperationException("constant util class");
    }

}
