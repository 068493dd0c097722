/*
 * Ordered list of SortColumns: the first column is the primary key, and later ones only break ties
 * in ParamSorter.
 */
package io.oblevik.runtime.sorter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SortConfig
{
    private final List<SortColumn> columns;

    public SortConfig(SortColumn... cols)
    {
        // Varargs are copied into a fresh ArrayList, whereas the List constructor keeps the
        // caller's own list, so later changes to that list show through.
        this.columns = new ArrayList<>(Arrays.asList(cols));
    }

    public SortConfig(List<SortColumn> cols)
    {
        this.columns = cols;
    }

    public List<SortColumn> getColumns()
    {
        return columns;
    }

    public SortColumn get(int i)
    {
        return columns.get(i);
    }

    @Override
    public String toString()
    {
        return String.valueOf(columns);
    }

    /**
     * Writes the columns comma-separated as name, lower-case order, then text, language code and
     * sensitive when set, e.g. price desc de sensitive, name asc, which is the word order
     * parseColumnToken reads.
     */
    public String format()
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i< columns.size(); i++)
        {
            if (i> 0) {
                sb.append(", ");
            }
            SortColumn col = columns.get(i);
            sb.append(col.getName());
            sb.append(' ').append(col.getOrder().toString().toLowerCase());
            if (col.isText())
            {
                sb.append(" text");
            }
            if (col.getLocale() != null)
            {
                sb.append(' ').append(col.getLocale().getLanguage());
            }
            if (!col.isIgnoreCase()){
                sb.append(" sensitive");
            }
        }
        return sb.toString();
    }
}
