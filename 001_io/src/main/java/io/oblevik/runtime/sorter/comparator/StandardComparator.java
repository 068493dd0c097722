/*
 * Compares cells by the holders' own compareTo, optionally without regard to case when both cells
 * hold strings.
 */
package io.oblevik.runtime.sorter.comparator;

import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.engine.types.string.StringHolder;

public class StandardComparator implements MatrixCellComparator
{
    private boolean ignoreCase;

    public StandardComparator(boolean ignoreCase)
    {
        this.ignoreCase = ignoreCase;
    }

    @SuppressWarnings("unchecked")
    public int compare(ValueHolder o1, ValueHolder o2)
    {
        // Case folding applies only when both cells are StringHolder; a string paired with another
        // holder type, or any pair when ignoreCase is off, falls through to compareTo.
        if (ignoreCase && o1 instanceof StringHolder && o2 instanceof StringHolder)
        {
            return str(o1).compareToIgnoreCase(str(o2));
        }
        return o1.compareTo(o2);
    }

    private String str(ValueHolder h)
    {
        return h.getString() == null ? "" : h.getString();
    }
}
