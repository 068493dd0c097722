/*
 * Shares the tokens of the text definition format between DefinitionParser and DefinitionPrinter,
 * so printed text uses the words the parser reads.
 */
package io.oblevik.runtime.config;

import java.util.regex.Pattern;

/**
 * Keywords used in model definitions.
 */
public abstract class DefinitionKeyword {

    static final String TOKEN_DEF = "def";
    static final String TOKEN_TABLE = "table";
    static final String TOKEN_DESC = "@desc";
    static final String TOKEN_TRANSIENT = "@transient";
    static final String TOKEN_ATTR_INDENT = "  ";
    static final String TOKEN_MULTI = "*";
    static final String TOKEN_COLUMN = "column";
    /**
     * Each whitespace, comma or semicolon splits on its own, so "a,, b" yields empty pieces that
     * the parser drops.
     */
    static final Pattern SPLIT_PATTERN = Pattern.compile("[\\s,;]");

    private DefinitionKeyword() {
        throw new UnsupportedOperationException("util class");
    }
}
