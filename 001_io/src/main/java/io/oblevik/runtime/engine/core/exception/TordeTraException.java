package io.oblevik.runtime.engine.core.exception;

import lombok.Getter;

/**
 * Root of the engine's exceptions; each carries an error code next to its message.
 */
@Getter
public class TordeTraException extends RuntimeException {

    private final String code;

    public TordeTraException(String code, String message) {
        super(message);
        this.code = code;
    }

    public TordeTraException(String code, Throwable cause, String message) {
        super(message, cause);
        this.code = code;
    }
}
