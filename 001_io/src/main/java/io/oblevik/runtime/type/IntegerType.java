/*
 * Integer type that decodes null or blank text as a null value and trims before parsing.
 */
package io.oblevik.runtime.type;

import io.oblevik.runtime.engine.types.integer.IntegerHolder;

public class IntegerType extends io.oblevik.runtime.engine.types.integer.IntegerType {

    /**
     * Shared holder returned for every null or blank input.
     */
    private static final IntegerHolder NULL = new IntegerHolder(null);

    @Override
    public IntegerHolder decode(String str) {
        if (str == null || str.isBlank()) {
            return NULL;
        }
        return new IntegerHolder(Long.valueOf(str.trim()));
    }
}
