/*
 * Contract for running a built-in util function by name and listing accepted names.
 */
package io.oblevik.runtime.builtin.executor;

import io.oblevik.runtime.core.OblevikContext;

import java.util.Set;

public interface UtilFunctionExecutor {

Object execute(String functionName, OblevikContext context, Object[] args);

Set<String> supportedFunctions();
}
