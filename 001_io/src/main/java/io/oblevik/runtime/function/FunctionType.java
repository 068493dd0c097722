/*
 * Names the kinds of function implementation. Each kind has a lower-case code used for matching
 * and printing.
 */
package io.oblevik.runtime.function;

import java.util.Set;

public enum FunctionType {
    RHINO,
    GROOVY,
    PYTHON,
    FLOW;

    private final String code = name().toLowerCase();

    public String code() {
        return code;
    }

    public boolean isEqualTo(String code) {
        return this.code.equalsIgnoreCase(code);
    }

    @Override
    public String toString() {
        return code();
    }

    /**
     * Matches case-insensitively, so "Groovy" gives GROOVY. An unknown or null name throws.
     */
    public static FunctionType of(String type) {
        for (FunctionType funType : values()) {
            if (funType.toString().equalsIgnoreCase(type)) {
                return funType;
            }
        }
        throw new IllegalArgumentException("Illegal argument for FunctionType: " + type);
    }

    /**
     * FLOW is deliberately absent from this set.
     */
    public static Set<String> standardFunctions() {
        return Set.of(RHINO.code, GROOVY.code, PYTHON.code);
    }

}
