package pl.dormezo.hyperon.runtime.function;

import java.util.List;

import org.tordetra.engine.core.function.BasicFunctionManager;
import org.tordetra.engine.core.function.Function;
import org.tordetra.engine.core.function.FunctionProvider;
import org.tordetra.engine.core.function.InvokerRepository;

public class HyperonFunctionManager extends BasicFunctionManager {

    private List<FunctionInvocationInterceptor> functionInvocationInterceptors;

    public HyperonFunctionManager(InvokerRepository invokerRepository, FunctionProvider functionProvider) {
        super(invokerRepository, functionProvider);
    }

    @Override
    public Object invokeFunction(Function function, Object... args) {

        // method runs before function invocation and operates on all functions
        if (functionInvocationInterceptors != null) functionInvocationInterceptors.forEach(interceptor -> interceptor.execute(function, args));

        return super.invokeFunction(function, args);
    }

    /**
     * Registers function invocation interceptors that runs before function invocation
     *
     * @param interceptors function invocation interceptors
     */
    public void registerInterceptors(List<FunctionInvocationInterceptor> interceptors) {
        this.functionInvocationInterceptors = interceptors;
    }
}
