/*
 * Splits a range pattern into a RangeToken and holds the separator and marker strings shared by
 * implementations.
 */
package io.oblevik.runtime.engine.matchers;

interface TokenSeparator {

    String ASTERISK = "*";
    String COLON = ":";
    String HYPHEN = "-";
    String DOUBLE_HYPHEN = "--";

    String[] SPECIAL_CHARACTERS = {ASTERISK, COLON, HYPHEN};

    RangeToken separate(String pattern);
}
