package io.oblevik.runtime.provider.ai;

/**
 * Unchecked error raised when an input level cannot be parsed as a float.
 */
public class AiModelInvalidInputException extends RuntimeException {

    public AiModelInvalidInputException(Throwable cause) {
        super("Invalid AI model input value", cause);
    }
}
