/*
 * Node kinds of cascade expressions, plus checks that classify text by a two-character marker
 * followed by a space.
 */
package io.oblevik.runtime.model;

/**
 * Type of node in cascade expression.
 */
public enum Type {
    LITERAL,

    PARAMETER,

    FUNCTION,

    UTIL_FUNCTION,

    FLOW;

    public static boolean isFunction(String text) {
        return text.startsWith("$f ");
    }
    public static boolean isUtilFunction(String text) {
        return text.startsWith("$u ");
    }

    public static boolean isParameter(String text) {
        return text.startsWith("$p ");
    }

    public static boolean isFlow(String text) {
        return text.startsWith("$w ");
    }

    /**
     * A quick pre-check: text longer than three characters that contains '$' anywhere may hold an
     * expression and needs full parsing.
     */
    public static boolean isPossiblyCascadeExpression(String text) {
        return text != null &&  text.length() > 3 && text.indexOf('$') >= 0; 
    }
}
