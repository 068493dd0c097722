/*
 * Adds interceptors to the basic function manager. Each invocation first runs the registered
 * interceptors in list order. It then delegates to the inherited invocation with the same argument
 * array.
 */
package io.oblevik.runtime.function;

import io.oblevik.runtime.engine.core.function.BasicFunctionManager;
import io.oblevik.runtime.engine.core.function.Function;
import io.oblevik.runtime.engine.core.function.FunctionProvider;
import io.oblevik.runtime.engine.core.function.InvokerRepository;

import java.util.Collections;
import java.util.List;

public class FunctionManager extends BasicFunctionManager {

    /**
     * Empty by default, so invocation behaves like the base class until interceptors are
     * registered.
     */
    private List<FunctionInvocationInterceptor> functionInvocationInterceptors = Collections.emptyList();

    public FunctionManager(InvokerRepository repository, FunctionProvider functionProvider) {
        super(repository, functionProvider);
    }

    @Override
    public Object invokeFunction(Function function, Object... args) {
        //invoke before each function invocation
        functionInvocationInterceptors.forEach(interceptor -> interceptor.execute(function, args));
        // The interceptors and the function share one args array, so an interceptor that rewrites
        // an entry changes what the function receives.
        return super.invokeFunction(function, args);
    }

    /**
     * Replaces the whole list rather than appending to it, and keeps the given list reference.
     */
    public void registerInterceptors(List<FunctionInvocationInterceptor> interceptors) {
        this.functionInvocationInterceptors = interceptors;
    }
}
