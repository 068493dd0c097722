/*
 * Runs FlowFunction objects for the engine's function-invocation contract. invoke rejects any
 * other Function type and answers a null or empty body with one shared empty FlowResult. Otherwise
 * it builds a new FlowExecutor from the engine, the Groovy invoker, the flow, its name and the
 * arguments, and returns what that executor produces. Each call, including one that throws,
 * records its elapsed time in the FUNCTION profiler under the function name.
 */
package io.oblevik.runtime.invoker;

import io.oblevik.runtime.core.OblevikEngine;
import io.oblevik.runtime.engine.core.function.Function;
import io.oblevik.runtime.engine.core.function.FunctionInvoker;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.flow.FlowExecutor;
import io.oblevik.runtime.flow.FlowPrefix;
import io.oblevik.runtime.flow.FlowResult;
import io.oblevik.runtime.model.FlowFunction;
import io.oblevik.runtime.profiler.engine.EngineProfiler;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class FlowInvoker implements FunctionInvoker {
    private static final EngineProfiler profiler = EngineProfiler.FUNCTION;
    /**
     * A single shared instance, so every empty-body call returns the same object.
     */
    private static final FlowResult EMPTY_RESULT = new FlowResult();
    @Setter private OblevikEngine oblevikEngine;

    private final GroovyFunctionInvoker groovyFunctionInvoker;

    public FlowInvoker(GroovyFunctionInvoker groovyFunctionInvoker) {
        this.groovyFunctionInvoker = groovyFunctionInvoker;
    }

    @Override
    public Object invoke(Function function, Object... args) {
        long t = System.currentTimeMillis();
        try {
            FlowFunction flowFunction = cast(function);
            // Only null or "" counts as empty; a whitespace-only body still goes to the executor.
            if (StringUtils.isEmpty(flowFunction.getBody())) {
                log.warn("Empty flow body {}", FlowPrefix.withoutPrefix(function.getName()));
                return EMPTY_RESULT;
            }
            return getFlowExecutor(flowFunction, args).execute();
        } finally {
            // Runs in finally so that rejected functions and executor exceptions are timed too.
            profiler.addGetMeasure(function.getName(), t, System.currentTimeMillis());
        }
    }

    private FlowExecutor getFlowExecutor(FlowFunction flowFunction, Object[] args) {
        // A new executor is built per call; oblevikEngine is whatever the setter last set and may
        // be null if never set.
        return new FlowExecutor(oblevikEngine, groovyFunctionInvoker, flowFunction.getFlow(),
                flowFunction.getName(), args);
    }

    private FlowFunction cast(Function function) {
        // Any other Function subtype is logged and rejected with OblevikRuntimeException.
        if (function instanceof FlowFunction) return (FlowFunction) function;
        log.error("Unexpected flow: {}", function);
        throw new OblevikRuntimeException("Illegal function passed to FlowInvoker: " + function);
    }
}
