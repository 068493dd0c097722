package io.oblevik.runtime.engine.core;

import io.oblevik.runtime.engine.core.function.FunctionInvoker;
import io.oblevik.runtime.engine.core.function.FunctionProvider;
import io.oblevik.runtime.engine.core.prepared.ParamPreparer;
import io.oblevik.runtime.engine.core.prepared.PreparedParamCache;

import java.util.Map;

/**
 * The parts a running engine works with.
 */
public interface ParamEngineRuntimeConfig {

    /**
     * Invokers by the name they were registered under.
     */
    Map<String, FunctionInvoker> getInvokers();

    PreparedParamCache getParamCache();

    ParamPreparer getParamPreparer();

    FunctionProvider getFunctionProvider();
}
