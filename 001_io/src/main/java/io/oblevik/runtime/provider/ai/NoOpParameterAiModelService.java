/*
 * Fallback service used when model sources are disabled. Both operations refuse every call by
 * throwing the disabled error with the parameter's name.
 */
package io.oblevik.runtime.provider.ai;

import io.oblevik.runtime.engine.core.parameter.ParameterEntry;
import io.oblevik.runtime.model.Parameter;

import java.util.List;

public class NoOpParameterAiModelService implements ParameterAiModelService {

    @Override
    public List<ParameterEntry> executeAiModel(Parameter parameter, String[][] inputLevels) {
        throw new AiModelSourceDisabledException(parameter.getName());
    }

    @Override
    public Parameter loadAiModel(Parameter parameter) {
        throw new AiModelSourceDisabledException(parameter.getName());
    }
}
