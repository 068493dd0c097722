/*
 * Runs one inference on an ONNX Runtime session. String input levels become a transposed float
 * matrix, which is sent as a single tensor under the session's first input name. The first output
 * is read back as a float matrix, each prediction row is appended to its input row, and each
 * combined row becomes a parameter entry. Runtime errors are rewrapped as the checked execution
 * exception.
 */
package io.oblevik.runtime.provider.ai;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OnnxValue;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import io.oblevik.runtime.engine.core.parameter.ParameterEntry;
import io.oblevik.runtime.model.MpParameterEntry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class AiModelExecutor {

    private final OrtEnvironment env;
    /**
     * The converters have no fields, so one pair per executor is reused across calls.
     */
    private final AiModelInputConverter inputConverter = new AiModelInputConverter();
    private final AiModelOutputConverter outputConverter = new AiModelOutputConverter();

    public List<ParameterEntry> execute(OrtSession session, String[][] inputLevels) throws AiModelExecutionException {
        try {
            float[][] inputData = inputConverter.convert(inputLevels);
            var inputs = prepareInputs(session, inputData);

            float[][] predictions;
            try (OrtSession.Result outputs = session.run(inputs)) {
                Optional<OnnxValue> result = outputs.get(findOutputName(session));
                // The first output must be a rank-2 float tensor for these casts to hold. A
                // missing value raises noResult, which is not an OrtException and so passes the
                // outer catch unchanged.
                OnnxTensor predictionsTensor = (OnnxTensor) (result.orElseThrow(AiModelExecutionException::noResult));
                predictions = (float[][]) predictionsTensor.getValue();
            } finally {
                // Tensors are closed whether run and the casts succeed or throw.
                inputs.values().forEach(OnnxTensor::close);
            }

            // Prediction row i is joined to input row i, so the model must return at least one
            // prediction row per row of inputData.
            return outputConverter.convert(inputData, predictions).stream()
                    .map(MpParameterEntry::new)
                    .map(e -> (ParameterEntry) e)
                    .toList();
        } catch (OrtException e) {
            throw AiModelExecutionException.executionError(e);
        }
    }

    private Map<String, OnnxTensor> prepareInputs(OrtSession session, float[][] inputData)
            throws OrtException, AiModelExecutionException {
        OnnxTensor inputTensor = OnnxTensor.createTensor(env, inputData);
        Map<String, OnnxTensor> inputs = new HashMap<>();
        String inputName = findInputName(session);
        inputs.put(inputName, inputTensor);
        return inputs;
    }

    /**
     * Only the first input name is used, and a model with no inputs fails with inputNotFound.
     */
    private String findInputName(OrtSession session) throws AiModelExecutionException {
        return session.getInputNames().stream()
                .findFirst()
                .orElseThrow(AiModelExecutionException::inputNotFound);
    }

    private String findOutputName(OrtSession session) throws AiModelExecutionException {
        return session.getOutputNames().stream()
                .findFirst()
                .orElseThrow(AiModelExecutionException::outputNotFound);
    }
}
