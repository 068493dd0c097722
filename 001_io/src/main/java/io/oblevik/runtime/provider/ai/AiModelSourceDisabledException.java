/*
 * Error thrown when a parameter needs a model source while that feature is off. The message names
 * the parameter, plus the setting and the dependency needed to enable it.
 */
package io.oblevik.runtime.provider.ai;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public class AiModelSourceDisabledException extends OblevikRuntimeException {

    private static final long serialVersionUID = 1L;

    public AiModelSourceDisabledException(String parameterCode) {
        super(
                ("Parameter %s uses AI Model Source, "
                + "but the feature is disabled. "
                + "Set oblevik.runtime.ai-model.enabled=true "
                + "and add the com.microsoft.onnxruntime:onnxruntime dependency to the runtime classpath.")
                .formatted(parameterCode));
    }
}
