/*
 * Signals a range pattern that the token separators in this package cannot split into lower and
 * upper parts, optionally wrapping a cause.
 */
package io.oblevik.runtime.engine.matchers;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public class InvalidBetweenMatcherPatternException extends OblevikRuntimeException {

    public InvalidBetweenMatcherPatternException(String msg) {
        super(msg);
    }

    public InvalidBetweenMatcherPatternException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
