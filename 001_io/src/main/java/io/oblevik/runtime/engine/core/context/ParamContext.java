package io.oblevik.runtime.engine.core.context;

/**
 * The context a parameter is evaluated in; it keeps the input level values of the last evaluation.
 */
public interface ParamContext {

    Object[] getLevelValues();

    void setLevelValues(Object... levelValues);
}
