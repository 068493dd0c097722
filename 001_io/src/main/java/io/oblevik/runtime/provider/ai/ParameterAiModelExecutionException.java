/*
 * Unchecked error naming the parameter whose model run failed, with the original failure kept as
 * cause.
 */
package io.oblevik.runtime.provider.ai;

public class ParameterAiModelExecutionException extends RuntimeException {

    public ParameterAiModelExecutionException(String parameterCode, Throwable cause) {
        super(String.format("Parameter %s AI model execution error", parameterCode), cause);
    }
}
