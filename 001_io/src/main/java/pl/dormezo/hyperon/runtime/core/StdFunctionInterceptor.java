/*
 * Routes each trimmed function name one of three ways: names Type classes as functions go to a
 * cascade call, names it classes as parameters to a cascade lookup turned into strings, and
 * anything else to the engine with the untrimmed name and arguments.
 */
package pl.dormezo.hyperon.runtime.core;

import io.oblevik.runtime.model.Type;

import java.util.Arrays;

import org.tordetra.engine.core.context.ParamContext;
import org.tordetra.engine.ext.FunctionInvokerInterceptor;

import pl.dormezo.hyperon.runtime.decoder.CascadeDecoder;
import pl.dormezo.hyperon.runtime.helper.TypeConverter;

public class StdFunctionInterceptor implements FunctionInvokerInterceptor {
    private final TypeConverter type = TypeConverter.getInstance();
    private final HyperonEngine engine;
    private final CascadeDecoder decoder;

    public StdFunctionInterceptor(HyperonEngine engine) {
        this.decoder = new CascadeDecoder(engine);
        this.engine = engine;
    }

    @Override
    public Object invokeFunction(String name, ParamContext ctx, Object... args) {
        final String text = name.trim();
        if (Type.isFunction(text)) {
            // The first three characters are dropped; the call arguments are not passed on.
            return decoder.cascadeCall(text.substring(3), ctx);
        }

        if (Type.isParameter(text)) {
            return cascadeToParameter(ctx, text);
        }

        return engine.call(name, ctx, args);
    }

    private Object cascadeToParameter(ParamContext ctx, String text) {
        String[] cascadeResults = Arrays.stream(decoder.cascadeGet(text.substring(3), ctx))
                .map(type::getString)
                .toArray(String[]::new);
        // One result comes back as a String; any other count, zero included, as a String array.
        return cascadeResults.length == 1 ? cascadeResults[0] : cascadeResults;
    }
}
