/*
 * Sorts the rows of a ParamValue matrix by an ordered list of sort columns and returns a new
 * matrix that keeps the original metadata. sort copies the rows into an array and runs Arrays.sort
 * with a ChainComparator built from the SortConfig. That comparator walks the columns in order
 * and, for each one, picks one of the shared static comparators or a per-language LocaleComparator
 * from a cache shared by every sort.
 */
package io.oblevik.runtime.sorter;

import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.engine.core.output.ParamValueImpl;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.sorter.comparator.AlphanumericComparator;
import io.oblevik.runtime.sorter.comparator.LocaleComparator;
import io.oblevik.runtime.sorter.comparator.MatrixCellComparator;
import io.oblevik.runtime.sorter.comparator.StandardComparator;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ParamSorter
{
    private static final MatrixCellComparator STANDARD_COMPARATOR = new StandardComparator(false);
    private static final MatrixCellComparator STANDARD_COMPARATOR_IGNORECASE = new StandardComparator(true);
    private static final MatrixCellComparator ALPHANUMERIC_COMPARATOR = new AlphanumericComparator();
    /**
     * Keyed by language code only, so locales that differ just by country share one comparator;
     * computeIfAbsent builds each entry at most once, even under concurrent sorts.
     */
    private static final Map<String, MatrixCellComparator> localeComparatorCache = new ConcurrentHashMap<>();

    public ParamValue sort(ParamValue matrix, SortConfig sort)
    {
        List<MultiValue> list = matrix.rows();
        MultiValue[] rows = list.toArray(new MultiValue[0]);
        Comparator<MultiValue> comparator = new ChainComparator(sort);
        // Arrays.sort on objects is stable, so rows that compare equal on every column keep their
        // incoming order.
        Arrays.sort(rows, comparator);

        return new ParamValueImpl(rows, matrix.getMetadata());
    }

    private static Comparator<ValueHolder> getLocaleComparator(String lang)
    {
       return localeComparatorCache.computeIfAbsent(lang, LocaleComparator::new);
    }

    final static class ChainComparator implements Comparator<MultiValue>
    {
        private SortConfig config;

        ChainComparator(SortConfig config)
        {
            this.config = config;
        }

        public int compare(MultiValue o1, MultiValue o2)
        {
            for (SortColumn column : config.getColumns()) {

                ValueHolder v1 = o1.getHolder(column.getOutNo());
                ValueHolder v2 = o2.getHolder(column.getOutNo());

                int result;
                // The checks run in order: text wins over a locale, and a locale wins over the
                // case flag, so a column marked both text and de is compared by raw string order.
                if (column.isText()) {
                    result = ALPHANUMERIC_COMPARATOR.compare(v1, v2);

                } else if (column.getLocale() != null) {
                    Comparator<ValueHolder> comp = getLocaleComparator(column.getLocale().getLanguage());
                    result = comp.compare(v1, v2);
                }
                else if (column.isIgnoreCase())
                {
                    result = STANDARD_COMPARATOR_IGNORECASE.compare(v1, v2);

                }  else {
                    result = STANDARD_COMPARATOR.compare(v1, v2);
                }
                // The first column that tells the rows apart decides; DESC flips the sign, so a
                // result of 3 becomes -3.
                if (result != 0) {
                    return column.getOrder() == SortOrder.ASC ? result : -result;
                }
            }
            // Rows equal on every configured column, or any two rows when the column list is
            // empty, compare as equal.
            return 0;
        }
    }
}
