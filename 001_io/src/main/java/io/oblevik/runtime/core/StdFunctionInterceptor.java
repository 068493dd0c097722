/*
 * Routes a function call by the kind of name it carries. Names recognized as function, parameter,
 * util-function or flow references lose their first three characters and are resolved through a
 * CascadeDecoder built on the engine. Any other name goes to the engine's ordinary call. Parameter
 * lookups are flattened to strings.
 */
package io.oblevik.runtime.core;

import io.oblevik.runtime.decoder.CascadeDecoder;
import io.oblevik.runtime.engine.core.context.ParamContext;
import io.oblevik.runtime.engine.ext.FunctionInvokerInterceptor;
import io.oblevik.runtime.helper.TypeConverter;
import io.oblevik.runtime.model.Type;

import java.util.Arrays;

public class StdFunctionInterceptor implements FunctionInvokerInterceptor {

    private final TypeConverter type = TypeConverter.getInstance();
    private final OblevikEngine engine;
    private final CascadeDecoder decoder;

    public StdFunctionInterceptor(OblevikEngine engine) {
        this.decoder = new CascadeDecoder(engine);
        this.engine = engine;
    }

    @Override
    public Object invokeFunction(String name, ParamContext ctx, Object... args) {
        // The predicates see the trimmed name and are tried in this order, so the first match
        // wins; args are used only on the fallback path.
        String text = name.trim();
        if (Type.isFunction(text)) {
            return decoder.cascadeCall(text.substring(3), ctx);
        }
        if (Type.isParameter(text)) {
            return cascadeToParameter(ctx, text);
        }
        if (Type.isUtilFunction(text)) {
            return decoder.cascadeUtilCall(text.substring(3), ctx);
        }
        if (Type.isFlow(text)) {
            return decoder.cascadeFlowCall(text.substring(3), ctx);
        }
        // The fallback passes the original untrimmed name together with args.
        return engine.call(name, ctx, args);
    }

    private Object cascadeToParameter(ParamContext ctx, String text) {
        String[] cascadeResults = Arrays.stream(decoder.cascadeGet(text.substring(3), ctx)).map(type::getString).toArray(String[]::new);
        // A single result comes back as one String; otherwise the String array is returned,
        // including when it is empty.
        return cascadeResults.length == 1 ? cascadeResults[0] : cascadeResults;
    }
}
