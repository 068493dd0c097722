/*
 * Lists the prefixes that mark text as a parameter or function reference. Each prefix is three
 * characters long, which matches INDEX_OF_ELEMENT_NAME, the index where the referenced name
 * starts.
 */
package io.oblevik.runtime.constants;

import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public enum ReferencePrefix {

    PARAMETER("$p "), FUNCTION("$f ");

    public static final int INDEX_OF_ELEMENT_NAME = 3;
    private final String prefix;

    /**
     * @param text given value
     * @return true if text start with some prefix
     */
    public static boolean isReference(String text) {
        // Leading and trailing whitespace is ignored, but the space after $p or $f is required, so
        // "$pfoo" is not a reference.
        return Stream.of(values()).anyMatch(referencePrefix -> text.trim().startsWith(referencePrefix.getPrefix()));
    }

}
