package io.oblevik.runtime.engine.core.prepared;

import io.oblevik.runtime.engine.core.matcher.Matcher;
import io.oblevik.runtime.engine.core.parameter.MatchMode;
import io.oblevik.runtime.engine.core.parameter.ParameterEntry;
import io.oblevik.runtime.helper.LevelConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The in-memory matrix of a parameter, indexed for matching.
 *
 * <p>Input levels are applied in order to a set of candidate rows, starting with all rows. At each level the
 * candidates split into default rows (cell {@code *}) and specific rows: on a level without a matcher, rows whose
 * normalized cell equals one of the input values (rows with a null cell when there is no input); on a level with
 * a matcher, rows whose cell the matcher accepts for one of the values, the result negated for a reverse matcher.
 * {@link MatchMode#STANDARD} keeps the specific rows, or the default rows when there are none; {@link MatchMode#UNION}
 * keeps both. There is no backtracking: a level that leaves no candidate ends the match with no rows.</p>
 */
public class MatrixIndex {

    private static final String ASTERISK = LevelConstants.ASTERISK.getValue();
    private static final int[] NO_ROWS = new int[0];

    private final PreparedOutput[] outputs;

    /**
     * Input cells per row, normalized on levels without a matcher.
     */
    private final String[][] cells;

    /**
     * Per input level without a matcher: normalized cell to the rows holding it (null for matcher levels).
     */
    private final List<Map<String, int[]>> exactRows = new ArrayList<>();

    private final BitSet[] defaultRows;

    private final BitSet[] nullRows;

    public MatrixIndex(Collection<ParameterEntry> entries, PreparedLevel[] levels, int inputCount) {
        int size = entries.size();
        outputs = new PreparedOutput[size];
        cells = new String[size][];
        defaultRows = new BitSet[inputCount];
        nullRows = new BitSet[inputCount];

        int row = 0;
        for (ParameterEntry entry : entries) {
            outputs[row] = new PreparedOutput(entry, inputCount);
            cells[row] = inputCells(entry.getLevels(), levels, inputCount);
            row++;
        }
        for (int i = 0; i < inputCount; i++) {
            defaultRows[i] = new BitSet(size);
            nullRows[i] = new BitSet(size);
            Map<String, List<Integer>> byValue = levels[i].getMatcher() == null ? new HashMap<>() : null;
            for (int r = 0; r < size; r++) {
                String cell = cells[r][i];
                if (cell == null) {
                    nullRows[i].set(r);
                } else if (ASTERISK.equals(cell)) {
                    defaultRows[i].set(r);
                } else if (byValue != null) {
                    byValue.computeIfAbsent(cell, k -> new ArrayList<>()).add(r);
                }
            }
            exactRows.add(byValue == null ? null : toArrays(byValue));
        }
    }

    private static String[] inputCells(String[] rowLevels, PreparedLevel[] levels, int inputCount) {
        String[] row = new String[inputCount];
        for (int i = 0; i < inputCount; i++) {
            String cell = rowLevels != null && i < rowLevels.length ? rowLevels[i] : null;
            row[i] = cell != null && levels[i].getMatcher() == null
                    ? InputValueNormalizer.normalize(levels[i].getType(), cell, false)
                    : cell;
        }
        return row;
    }

    private static Map<String, int[]> toArrays(Map<String, List<Integer>> byValue) {
        Map<String, int[]> map = new HashMap<>();
        byValue.forEach((value, rows) -> map.put(value, rows.stream().mapToInt(Integer::intValue).toArray()));
        return map;
    }

    public int size() {
        return outputs.length;
    }

    /**
     * @param levels the prepared levels of the parameter, inputs first
     * @param input  normalized input values per input level; a missing or empty level means no input
     * @return the outputs of the matching rows, in matrix order
     */
    public List<PreparedOutput> match(PreparedLevel[] levels, String[][] input) {
        BitSet candidates = new BitSet(size());
        candidates.set(0, size());
        for (int i = 0; i < defaultRows.length && !candidates.isEmpty(); i++) {
            String[] values = i < input.length ? nonNull(input[i]) : new String[0];
            candidates = matchLevel(i, levels[i], values, candidates);
        }
        List<PreparedOutput> result = new ArrayList<>(candidates.cardinality());
        candidates.stream().forEach(r -> result.add(outputs[r]));
        return result;
    }

    private BitSet matchLevel(int i, PreparedLevel level, String[] values, BitSet candidates) {
        BitSet defaults = (BitSet) defaultRows[i].clone();
        defaults.and(candidates);
        BitSet specific = level.getMatcher() == null
                ? exactMatch(i, level.isReverseMatcher(), values, candidates)
                : matcherMatch(i, level, values, candidates);

        if (level.getMode() == MatchMode.UNION) {
            specific.or(defaults);
            return specific;
        }
        return specific.isEmpty() ? defaults : specific;
    }

    private BitSet exactMatch(int i, boolean reverse, String[] values, BitSet candidates) {
        BitSet equal;
        if (values.length == 0) {
            equal = (BitSet) nullRows[i].clone();
        } else {
            equal = new BitSet(size());
            for (String value : values) {
                for (int r : exactRows.get(i).getOrDefault(value, NO_ROWS)) {
                    equal.set(r);
                }
            }
        }
        if (reverse) {
            // not equal to any value; default and null cells are never specific
            BitSet notEqual = (BitSet) candidates.clone();
            notEqual.andNot(equal);
            notEqual.andNot(defaultRows[i]);
            notEqual.andNot(nullRows[i]);
            return notEqual;
        }
        equal.and(candidates);
        return equal;
    }

    private BitSet matcherMatch(int i, PreparedLevel level, String[] values, BitSet candidates) {
        BitSet specific = new BitSet(size());
        candidates.stream()
                .filter(r -> !ASTERISK.equals(cells[r][i]))
                .filter(r -> matches(level, values, cells[r][i]) != level.isReverseMatcher())
                .forEach(specific::set);
        return specific;
    }

    private static boolean matches(PreparedLevel level, String[] values, String pattern) {
        Matcher matcher = level.getMatcher();
        if (values.length == 0) {
            return matcher.matches(null, pattern, level.getType());
        }
        for (String value : values) {
            if (matcher.matches(value, pattern, level.getType())) {
                return true;
            }
        }
        return false;
    }

    private static String[] nonNull(String[] values) {
        return values == null ? new String[0] : Arrays.stream(values).filter(Objects::nonNull).toArray(String[]::new);
    }
}
