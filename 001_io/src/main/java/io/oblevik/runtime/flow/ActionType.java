/*
 * Selects how an action's value is run: decision table, function, sub-flow or expression.
 */
package io.oblevik.runtime.flow;

public enum ActionType {
    DECISION_TABLE,
    FUNCTION,
    FLOW,
    EXPRESSION
}
