/*
 * Unchecked error naming the parameter whose model failed to load, with the runtime error kept as
 * cause.
 */
package io.oblevik.runtime.provider.ai;

public class ParameterAiModelLoadingException extends RuntimeException {

    public ParameterAiModelLoadingException(String parameterCode, Throwable cause) {
        super(String.format("Parameter %s AI model loading error", parameterCode), cause);
    }
}
