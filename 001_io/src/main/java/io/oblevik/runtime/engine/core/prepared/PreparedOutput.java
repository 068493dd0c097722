/*
 * Holds a parameter entry's output levels. The constructor copies the levels after the first
 * inputLevelCount, drops trailing nulls and interns the rest; getLevel returns null for any index
 * past the trimmed end. For example, levels [a, b, x, null] with two input levels become [x], and
 * getLevel(1) is null.
 */
package io.oblevik.runtime.engine.core.prepared;

import io.oblevik.runtime.engine.core.parameter.ParameterEntry;

import java.util.Arrays;

public class PreparedOutput {

    private static final String[] EMPTY_ARRAY = new String[]{};

    private final String[] levels;

    public PreparedOutput(ParameterEntry entry, int inputLevelCount) {
        this.levels = prepare(entry.getLevels(), inputLevelCount);
    }

    public PreparedOutput(PreparedEntry entry, int inputLevelCount) {
        this.levels = prepare(entry.getLevels(), inputLevelCount);
    }

    public String getLevel(int k) {
        return k < levels.length ? levels[k] : null;
    }

    public String[] getLevels() {
        return levels;
    }

    private String[] prepare(String[] levels, int inputLevelCount) {
        return normalizeLevels(skipInput(levels, inputLevelCount));
    }

    private String[] skipInput(String[] levels, int inputLevelCount) {
        // Arrays.copyOfRange returns a new array, so interning later never writes into the entry's
        // own array. An inputLevelCount above the array length makes it throw.
        return Arrays.copyOfRange(levels, inputLevelCount, levels.length);
    }

    private String[] normalizeLevels(String[] levels) {
        String[] normalized = trimRight(levels);
        internalizeLevelValues(normalized);
        return normalized;
    }

    private String[] trimRight(String[] array) {
        if (array == null) {
            return EMPTY_ARRAY;
        }

        int len = array.length;
        while (len > 0 && array[len - 1] == null) {
            len--;
        }
        return (len < array.length) ? Arrays.copyOf(array, len) : array;
    }

    private void internalizeLevelValues(String[] levels) {
        for (int i = 0; i < levels.length; i++) {
            if (levels[i] != null) {
                // Interning makes equal level strings share one instance.
                levels[i] = levels[i].intern();
            }
        }
    }
}
