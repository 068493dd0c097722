/*
 * Raised by the file extractors when neither attribute-block pattern matches a file; the message
 * carries the file path.
 */
package io.oblevik.runtime.core.datasource.snapshot.function;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public class MissingFunctionAttributeException extends OblevikRuntimeException {
  public MissingFunctionAttributeException(String filePath) {
    super("Missing attribute for file: " + filePath);
  }
}
