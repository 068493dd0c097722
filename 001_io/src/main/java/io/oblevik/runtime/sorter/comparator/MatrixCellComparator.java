/*
 * Comparator type for single ValueHolder cells, the type under which ParamSorter keeps its shared
 * comparators.
 */
package io.oblevik.runtime.sorter.comparator;

import io.oblevik.runtime.engine.core.type.ValueHolder;

import java.util.Comparator;

public interface MatrixCellComparator extends Comparator<ValueHolder>
{
}
