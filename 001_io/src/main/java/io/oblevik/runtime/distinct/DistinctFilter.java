/*
 * Removes duplicates either in place from a Parameter's entries or from a ParamValue's rows. It
 * first buckets items by the strategy's hash into lists, then compares each candidate exactly
 * against its bucket. A hash collision therefore never drops a distinct item, while a true
 * duplicate is skipped. The first occurrence of each item is kept, in its original order.
 */
package io.oblevik.runtime.distinct;

import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.engine.core.output.ParamValueImpl;
import io.oblevik.runtime.engine.core.parameter.ParameterEntry;
import io.oblevik.runtime.model.Parameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * Removes duplicate parameter entries (compared by levels) or duplicate output rows.
 */
@Slf4j
public class DistinctFilter {

    @Getter
    private final HashStrategy hashStrategy;

    public DistinctFilter() {
        this.hashStrategy = new DefaultHashStrategy();
    }

    public DistinctFilter(HashStrategy hashStrategy) {
        this.hashStrategy = hashStrategy;
    }

    /**
     * This mutates `p`, so its entries collection must support `clear` and `addAll`. For example,
     * levels [1,2], [3], [1,2] become [1,2], [3].
     */
    public void filter(Parameter p) {
        Collection<ParameterEntry> entries = p.getEntries();
        int size = entries.size();

        List<ParameterEntry> unique = new ArrayList<>(size);
        Map<Integer, List<ParameterEntry>> map = new HashMap<>(capacityFor(size));

        for (ParameterEntry e : entries) {
            int h = hashStrategy.hash(e);

            List<ParameterEntry> list = map.get(h);
            if (list == null) {
                list = new ArrayList<>(1);
                list.add(e);
                map.put(h, list);
            } else {
                // An equal hash alone is not a duplicate. `contains` does the full comparison
                // against items already kept in this bucket.
                if (contains(e, list))
                    continue;
                list.add(e);
            }

            unique.add(e);
        }

        // The collection is rewritten only when at least one duplicate was dropped.
        if (unique.size() != size) {
            log.trace("rejected duplicates: {} -> {}", size, unique.size());
            entries.clear();
            entries.addAll(unique);
        }
    }

    public ParamValue filter(ParamValue pv) {
        // Zero or one row cannot hold a duplicate, so it is returned unchanged.
        if (pv.size() <= 1)
            return pv;

        int size = pv.size();

        List<MultiValue> unique = new ArrayList<>(size);
        Map<Integer, List<MultiValue>> map = new HashMap<>(capacityFor(size));

        for (int i = 0; i < size; i++) {
            MultiValue row = pv.row(i);
            int h = hashStrategy.hash(row);

            List<MultiValue> list = map.get(h);
            if (list == null) {
                list = new ArrayList<>(1);
                list.add(row);
                map.put(h, list);
            } else {
                if (contains(row, list))
                    continue;
                list.add(row);
            }

            unique.add(row);
        }

        if (unique.size() != size) {
            // A new ParamValueImpl is built, leaving the input untouched. When no duplicate is
            // found, the same instance is returned.
            return new ParamValueImpl(unique.toArray(new MultiValue[0]));
        }

        return pv;
    }

    private static int capacityFor(int n) {
        // This sizes the map to stay under HashMap's 0.75 load factor. For n=6, 6/0.75 = 8, plus 1
        // gives 9, which rounds up to a 16-slot table with threshold 12.
        return (int) (n / 0.75f) + 1;
    }

    public static boolean contains(ParameterEntry e, List<ParameterEntry> others) {
        for (ParameterEntry other : others) {
            // Element-wise equality matches DefaultHashStrategy's `Arrays.hashCode`. Any other
            // strategy must give equal hashes for equal levels, or duplicates land in different
            // buckets and survive.
            if (Arrays.equals(e.getLevels(), other.getLevels())) {
                return true;
            }
        }
        return false;
    }

    public static boolean contains(MultiValue row, List<MultiValue> others) {
        for (MultiValue other : others) {
            // This relies on `MultiValue.equals` agreeing with the strategy's hash, in the same
            // way as the levels check.
            if (row.equals(other)) {
                return true;
            }
        }
        return false;
    }
}
