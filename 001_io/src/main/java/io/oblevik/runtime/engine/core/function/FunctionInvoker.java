package io.oblevik.runtime.engine.core.function;

/**
 * Runs functions of one type.
 */
public interface FunctionInvoker {

    /**
     * @param args the arguments, the context first
     */
    Object invoke(Function function, Object... args);
}
