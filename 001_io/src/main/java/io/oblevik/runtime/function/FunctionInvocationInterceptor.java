/*
 * Hook that receives a function and its arguments before the function is invoked.
 */
package io.oblevik.runtime.function;

import io.oblevik.runtime.engine.core.function.Function;

public interface FunctionInvocationInterceptor {
    void execute(Function function, Object... args);
}
