/*
 * Contract for loading a parameter's model into a session and for running that model over input
 * levels to produce entries.
 */
package io.oblevik.runtime.provider.ai;

import io.oblevik.runtime.engine.core.parameter.ParameterEntry;
import io.oblevik.runtime.model.Parameter;

import java.util.List;

public interface ParameterAiModelService {

    List<ParameterEntry> executeAiModel(Parameter parameter, String[][] inputLevels);

    Parameter loadAiModel(Parameter parameter);
}
