/*
 * Runtime error for a mismatch between declared and passed argument counts; only this package can
 * construct it.
 */
package io.oblevik.runtime.function.argument;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public class InvalidFunctionArgumentsNumberException extends OblevikRuntimeException {
    InvalidFunctionArgumentsNumberException(String msg) {
        super(msg);
    }
}
