package io.oblevik.runtime.engine.ext;

import io.oblevik.runtime.engine.core.context.ParamContext;

/**
 * Intercepts calls to functions extensions.
 *
 * <p>
 *     An example can be: a proxy which checks input data, closes DB connection, catch and transform exceptions.
 * </p>
 *
 * <pre>{@code
 *   Object invokeFunction(String functionId, ParamContext ctx, Object... args) {
 *     try {
 *        // do some pre actions
 *
 *        Object output = raw.invokeFunction(functionId, ctx, args);
 *
 *        // do some post actions
 *
 *        return output;
 *     } catch (NullPointerException ex) {
 *        // do some error handling
 *
 *        throw new IllegalArgumentException("some meaningfully message for function " + functionId);
 *     }
 *   }
 * }</pre>
 */
@FunctionalInterface
public interface FunctionInvokerInterceptor {

    Object invokeFunction(String functionId, ParamContext ctx, Object... args);

}
