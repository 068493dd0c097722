/*
 * Names the two text normalization options, ignoreCase and trim, together with the spelling used
 * to request each.
 */
package io.oblevik.runtime.builtin.implementation;

import lombok.Getter;

@Getter
public enum TextNormalizationOptions {

    IGNORE_CASE("ignoreCase"),
    TRIM("trim");


    private final String value;

    TextNormalizationOptions(String value) {
        this.value = value;
    }

    /**
     * Both checks compare case-insensitively and return false for null, because equalsIgnoreCase
     * rejects null.
     */
    public static boolean isIgnoreCase(String value) {
        return IGNORE_CASE.value.equalsIgnoreCase(value);
    }

    public static boolean isTrim(String value) {
        return TRIM.value.equalsIgnoreCase(value);
    }


}
