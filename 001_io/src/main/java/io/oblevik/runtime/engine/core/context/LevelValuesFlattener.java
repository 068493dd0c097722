package io.oblevik.runtime.engine.core.context;

/**
 * Flattens normalized input level values to one text per level, for sources that bind one argument
 * per level.
 */
public final class LevelValuesFlattener {

    private LevelValuesFlattener() {
    }

    /**
     * @return one slot per level: null for a level without values, the values joined with ',' otherwise
     */
    public static String[] flatten(String[][] levelValues) {
        String[] result = new String[levelValues.length];
        for (int i = 0; i < levelValues.length; i++) {
            String[] values = levelValues[i];
            result[i] = values == null || values.length == 0 ? null : String.join(",", values);
        }
        return result;
    }
}
