/*
 * Invokes PropFunction objects by reading one property from the context passed as the sole
 * argument. invoke accepts exactly one DefaultContext argument and returns ctx.get(property). Any
 * other argument list is logged and rejected, as is any other Function type.
 */
package io.oblevik.runtime.invoker;

import io.oblevik.runtime.engine.core.context.DefaultContext;
import io.oblevik.runtime.engine.core.function.Function;
import io.oblevik.runtime.engine.core.function.FunctionInvoker;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.model.PropFunction;

import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PropFunctionInvoker implements FunctionInvoker  {
    @Override
    public Object invoke(Function function, Object... args) {
        PropFunction f = cast(function);
        // No args, two args, a null arg or a non-DefaultContext arg all take the else branch;
        // invoke(f, ctx, 1) throws, for example.
        if (args.length == 1 && args[0] instanceof DefaultContext) {
            DefaultContext ctx = (DefaultContext) args[0];
            if (log.isTraceEnabled()) {
                log.trace("reading property: {}", f.getProperty());
            }
            return ctx.get(f.getProperty());
        } else {
            log.warn("illegal args: {}", Arrays.toString(args));
            throw new OblevikRuntimeException("Illegal arguments passed to PropFunction invocation");
        }
    }

    private PropFunction cast(Function f) {
        if (f instanceof PropFunction) return (PropFunction) f;
        throw new OblevikRuntimeException("Illegal function passed to PropFunctionInvoker: " + f);
    }
}
