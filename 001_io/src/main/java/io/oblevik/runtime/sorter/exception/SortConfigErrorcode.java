/*
 * Categories carried by RuntimeSortConfigException.
 */
package io.oblevik.runtime.sorter.exception;

public enum SortConfigErrorcode {
    BAD_SYNTAX, UNKNOWN_COLUMN, OTHER_ERROR
}
