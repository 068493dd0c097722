package io.oblevik.runtime.engine.core.parameter;

/**
 * How an input level chooses between rows that match the input value and default rows ({@code *}).
 */
public enum MatchMode {

    /**
     * The best match wins: rows that match the value shadow the default rows.
     */
    STANDARD,

    /**
     * Rows that match the value and default rows are both kept.
     */
    UNION
}
