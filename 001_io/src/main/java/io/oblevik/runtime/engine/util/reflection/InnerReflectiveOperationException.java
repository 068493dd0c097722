package io.oblevik.runtime.engine.util.reflection;

import io.oblevik.runtime.engine.core.exception.TordeTraException;

/**
 * Special exception to pinpoint failure inside reflective operations.
 * Used internally.
 */
public class InnerReflectiveOperationException extends TordeTraException {

  InnerReflectiveOperationException(Throwable cause, String message) {
    super("REFLECTIVE_OPERATION_EXCEPTION", cause, message);
  }
}
