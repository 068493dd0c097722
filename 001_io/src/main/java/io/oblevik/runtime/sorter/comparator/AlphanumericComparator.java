/*
 * Compares the string form of two cells by plain String.compareTo, reading a null string as empty
 * so it sorts first; digits are not read as numbers, so 10 comes before 9.
 */
package io.oblevik.runtime.sorter.comparator;

import io.oblevik.runtime.engine.core.type.ValueHolder;

public class AlphanumericComparator implements MatrixCellComparator
{
    @Override
    public int compare(ValueHolder o1, ValueHolder o2)
    {
        String s1 = str(o1);
        String s2 = str(o2);
        return s1.compareTo(s2);
    }

    private String str(ValueHolder h)
    {
        return h.getString() == null ? "" : h.getString();
    }
}
