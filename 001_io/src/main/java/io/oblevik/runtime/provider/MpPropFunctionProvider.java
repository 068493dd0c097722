/*
 * Builds a property function for names that carry the "prop:" prefix, passing both the full name
 * and the part after the prefix; any other name yields null.
 */
package io.oblevik.runtime.provider;

import io.oblevik.runtime.engine.core.function.Function;
import io.oblevik.runtime.engine.core.function.FunctionRepository;
import io.oblevik.runtime.model.PropFunction;

public class MpPropFunctionProvider implements FunctionRepository {

  private static final String PREFIX = "prop:";

  @Override
  public Function loadFunction(String name) {
    if (isPropFunction(name)) {
      // For "prop:rate" this gives PropFunction("prop:rate", "rate").
      return new PropFunction(name, name.substring(PREFIX.length()));
    }
    return null;
  }

  public static boolean isPropFunction(String name) {
    return name.startsWith(PREFIX);
  }
}
