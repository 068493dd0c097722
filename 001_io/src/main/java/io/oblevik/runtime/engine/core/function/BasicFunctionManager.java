/*
 * Runs functions through the invoker registered for each function's type, passing the function and
 * its arguments straight through. Calling by uid first resolves the function through the function
 * provider, which may throw UnknownFunctionException, and then takes the same path as calling with
 * a function object.
 */
package io.oblevik.runtime.engine.core.function;

import io.oblevik.runtime.engine.core.exception.TordeTraException;

import lombok.Getter;

/**
 * Resolves functions and runs them with the invoker registered for their type.
 */
public class BasicFunctionManager {

    private final InvokerRepository invokers;

    @Getter
    private final FunctionProvider functionProvider;

    public BasicFunctionManager(InvokerRepository invokers, FunctionProvider functionProvider) {
        this.invokers = invokers;
        this.functionProvider = functionProvider;
    }

    /**
     * @throws UnknownFunctionException when the uid is unknown
     */
    public Object invokeFunction(String uid, Object... args) {
        return invokeFunction(functionProvider.getFunction(uid), args);
    }

    public Object invokeFunction(Function function, Object... args) {
        FunctionInvoker invoker = invokers.getInvoker(function.getType());
        // A type with no registered invoker fails here with code UNKNOWN_INVOKER and the function
        // name, instead of a NullPointerException on the next line.
        if (invoker == null) {
            throw new TordeTraException("UNKNOWN_INVOKER", "No invoker for function type [" + function.getType() + "]: " + function.getName());
        }
        return invoker.invoke(function, args);
    }
}
