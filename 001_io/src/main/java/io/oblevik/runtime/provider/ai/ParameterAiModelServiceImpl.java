/*
 * Backs the parameter model operations with ONNX Runtime. Loading creates a session from the
 * parameter's model and stores it on the parameter, and execution hands that stored session to the
 * executor. Checked failures from either step are rewrapped as unchecked errors that carry the
 * parameter name.
 */
package io.oblevik.runtime.provider.ai;

import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import io.oblevik.runtime.engine.core.parameter.ParameterEntry;
import io.oblevik.runtime.model.Parameter;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
public class ParameterAiModelServiceImpl implements ParameterAiModelService {

    private final OrtEnvironment env;
    private final AiModelExecutor executor;

    @Override
    public List<ParameterEntry> executeAiModel(Parameter parameter, String[][] inputLevels) {
        try {
            // loadAiModel must run first, and the cast assumes the stored session wraps an
            // OrtSession.
            return executor.execute((OrtSession) parameter.getAiSourceSession().getSession(), inputLevels);
        } catch (AiModelExecutionException e) {
            throw new ParameterAiModelExecutionException(parameter.getName(), e);
        }
    }

    @Override
    public Parameter loadAiModel(Parameter parameter) {
        try {
            OrtSession session = env.createSession(parameter.getAiModel());
            parameter.setAiSourceSession(new OnnxModelSession(session));
            return parameter;
        } catch (OrtException e) {
            throw new ParameterAiModelLoadingException(parameter.getName(), e);
        }
    }

    public static ParameterAiModelServiceImpl create() {
        // The service and its executor share the one process-wide runtime environment.
        var env = OrtEnvironment.getEnvironment();
        return new ParameterAiModelServiceImpl(env, new AiModelExecutor(env));
    }
}
