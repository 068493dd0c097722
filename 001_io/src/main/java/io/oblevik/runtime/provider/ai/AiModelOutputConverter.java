/*
 * Appends each prediction row to its matching input row and renders every value with
 * String.valueOf, giving one string array per input row. Null on either side gives null, and an
 * empty matrix on either side gives an empty list.
 */
package io.oblevik.runtime.provider.ai;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

class AiModelOutputConverter {

    public List<String[]> convert(float[][] inputData, float[][] predictions) {
        if (inputData == null || predictions == null) {
            return null;
        }
        if (isInputDataEmpty(inputData) || isPredictionsEmpty(predictions)) {
            return List.of();
        }
        List<String[]> result = new ArrayList<>();
        // The loop runs over the inputData length, so predictions needs at least as many rows. For
        // example, input {1.0,2.0} with prediction {0.5} gives {"1.0","2.0","0.5"}.
        for (int i = 0; i < inputData.length; i++) {
            float[] combinedInputsAndOutputs = ArrayUtils.addAll(inputData[i], predictions[i]);
            result.add(toStringArray(combinedInputsAndOutputs));
        }
        return result;
    }

    private static boolean isInputDataEmpty(float[][] inputData) {
        return inputData.length == 0 || inputData[0].length == 0;
    }

    private static boolean isPredictionsEmpty(float[][] predictions) {
        return predictions.length == 0 || predictions[0].length == 0;
    }

    private String[] toStringArray(float[] floats) {
        String[] strings = new String[floats.length];
        for (int i = 0; i < floats.length; i++) {
            strings[i] = String.valueOf(floats[i]);
        }
        return strings;
    }
}
