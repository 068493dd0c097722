/*
 * Parses a string matrix into floats while transposing it, so inputLevels[j][i] lands at
 * result[i][j]. A null input passes through as null, and an empty outer array or empty first row
 * yields an empty matrix.
 */
package io.oblevik.runtime.provider.ai;

class AiModelInputConverter {

    public float[][] convert(String[][] inputLevels) {
        if (inputLevels == null) {
            return null;
        }
        if (isInputLevelsEmpty(inputLevels)) {
            return new float[0][0];
        }
        try {
            return translateRowsToColumns(inputLevels);
        } catch (NumberFormatException e) {
            throw new AiModelInvalidInputException(e);
        }
    }

    private float[][] translateRowsToColumns(String[][] inputLevels) {
        // The width comes from the first row, so every row must be at least that long. For
        // example, {{"1","2"},{"3","4"}} gives {{1,3},{2,4}}.
        float[][] inputData = new float[inputLevels[0].length][];
        for (int i = 0; i < inputLevels[0].length; i++) {
            float[] rows = new float[inputLevels.length];
            for (int j = 0; j < inputLevels.length; j++) {
                rows[j] = Float.parseFloat(inputLevels[j][i]);
            }
            inputData[i] = rows;
        }
        return inputData;
    }

    private boolean isInputLevelsEmpty(String[][] inputLevels) {
        return inputLevels.length == 0 || inputLevels[0].length == 0;
    }
}
