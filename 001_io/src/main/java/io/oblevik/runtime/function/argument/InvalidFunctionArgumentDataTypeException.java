/*
 * Runtime error for an unknown declared type name or an unconvertible argument.
 */
package io.oblevik.runtime.function.argument;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public class InvalidFunctionArgumentDataTypeException extends OblevikRuntimeException {
    public InvalidFunctionArgumentDataTypeException(String msg) {
        super(msg);
    }
}
