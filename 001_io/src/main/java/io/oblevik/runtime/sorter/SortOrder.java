/*
 * Sort direction; DESC makes ChainComparator negate a column's result.
 */
package io.oblevik.runtime.sorter;

public enum SortOrder
{
    ASC,
    DESC
}
