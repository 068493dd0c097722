/*
 * Wraps one possibly null string as a value holder, so callers can read it back and test whether
 * it is blank.
 */
package io.oblevik.runtime.engine.types.string;

import io.oblevik.runtime.engine.core.type.AbstractValueHolder;

import org.apache.commons.lang3.StringUtils;

public class StringHolder extends AbstractValueHolder {

  private String value;

  public StringHolder(String value) {
    this.value = value;
  }

  @Override
  public String getValue() {
    return value;
  }

  @Override
  public boolean isBlank() {
    // True when the value is null, empty or only whitespace, so a null holder counts as blank.
    return StringUtils.isBlank(value);
  }
}
