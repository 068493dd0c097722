/*
 * Enumerates the text transformations accepted by the "format" util function, each paired with the
 * lowercase name used in calls.
 */
package io.oblevik.runtime.builtin.implementation;

import io.oblevik.runtime.exception.OblevikRuntimeException;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public enum TextFormat {

    LOWER("lower"),
    UPPER("upper"),
    CAPITALIZE("capitalize"),
    REVERSE("reverse");

    private final String format;

    /**
     * Names match case-insensitively, so "UPPER" and "Upper" both give UPPER. A null or unknown
     * name finds no match in the loop and raises an error that lists the allowed values.
     */
    public static TextFormat fromString(String format) {

        for (TextFormat textFormat : values()) {
            if (textFormat.format.equalsIgnoreCase(format)) {
                return textFormat;
            }
        }

        throw new OblevikRuntimeException("Util function 'format': Invalid format argument: '" + format + "', allowed values: lower, upper, capitalize, reverse");
    }
}
