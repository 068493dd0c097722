/*
 * Checked error for failures while running a loaded model. Both constructors are private, so
 * instances come only from the package-level factories, and each factory fixes its own message.
 */
package io.oblevik.runtime.provider.ai;

public class AiModelExecutionException extends Exception {

    private AiModelExecutionException(String message) {
        super(message);
    }

    private AiModelExecutionException(String message, Throwable cause) {
        super(message, cause);
    }

    static AiModelExecutionException inputNotFound() {
        return new AiModelExecutionException("Input name not found");
    }

    static AiModelExecutionException outputNotFound() {
        return new AiModelExecutionException("Output name not found");
    }

    /**
     * Keeps the underlying runtime error as the cause so callers can still inspect it.
     */
    static AiModelExecutionException executionError(Throwable cause) {
        return new AiModelExecutionException("Executing model error", cause);
    }

    static AiModelExecutionException noResult() {
        return new AiModelExecutionException("No result error");
    }
}
