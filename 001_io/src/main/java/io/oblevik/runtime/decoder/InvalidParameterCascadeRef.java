/*
 * Thrown by ParamCascadeParser when a reference begins with '[' or has no closing ']'.
 */
package io.oblevik.runtime.decoder;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public class InvalidParameterCascadeRef extends OblevikRuntimeException {
    public InvalidParameterCascadeRef(String text) {
        super("Bad syntax in parameter cascade reference: " + text);
    }
}
