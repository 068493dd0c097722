/*
 * Thrown by FunctionCascadeParser when a reference begins with '(' or '[' and so has no name.
 */
package io.oblevik.runtime.decoder;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public class InvalidFunctionCascadeRef extends OblevikRuntimeException {
    public InvalidFunctionCascadeRef(String text) {
        super("Bad syntax in function cascade reference: " + text);
    }
}
