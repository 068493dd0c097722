/*
 * Turns a domain attribute's raw type and text into a value. Literals pass through unchanged.
 * Parameters, functions, util functions and flows go to the engine when the text is a plain name,
 * or to a cascade decoder when it is a compound expression. Every result is wrapped by
 * ParamValueProxyFactory before it is returned.
 */
package io.oblevik.runtime.core.domain;

import io.oblevik.runtime.core.OblevikEngine;
import io.oblevik.runtime.core.ext.ParamValueProxyFactory;
import io.oblevik.runtime.decoder.CascadeDecoder;
import io.oblevik.runtime.engine.core.context.ParamContext;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.model.DomainAttribute;
import io.oblevik.runtime.model.Type;

public class AttributeValueResolver {
    private final OblevikEngine engine;
    private final CascadeDecoder decoder;

    public AttributeValueResolver(OblevikEngine engine) {
        this.engine = engine;
        this.decoder = new CascadeDecoder(engine);
    }

    public ParamValue getValue(DomainAttribute attr, ParamContext ctx, Object... args) {
        Type type = attr.getRawType();
        String text = attr.getRawValue();
        // A switch expression with no default branch, so adding a Type constant without a case
        // here fails to compile.
        Object value = switch (type) {
            case LITERAL -> text;
            case PARAMETER -> processParameter(ctx, text);
            case UTIL_FUNCTION -> processUtilFunction(ctx, text);
            case FUNCTION -> processFunction(ctx, text, args);
            case FLOW -> processFlow(ctx, text, args);
        };
        return ParamValueProxyFactory.get(value);
    }

    private Object processFlow(ParamContext ctx, String value, Object[] args) {
        if (isSimpleFunction(value)) {
            return engine.flow(value, ctx, args);
        } else {
            // Only the simple branch forwards args; the cascade decoder gets just the text and the
            // context.
            return decoder.cascadeFlowCall(value, ctx);
        }
    }

    private Object processFunction(ParamContext ctx, String value, Object... args) {
        if (isSimpleFunction(value)) {
            return engine.call(value, ctx, args);
        } else {
            return decoder.cascadeCall(value, ctx);
        }
    }

    private Object processUtilFunction(ParamContext ctx, String value) {
        return decoder.cascadeUtilCall(value, ctx);
    }

    private Object processParameter(ParamContext ctx, String value) {
        if (isSimpleParameter(value)) {
            return engine.get(value, ctx);
        } else {
            return decoder.cascadeGetMultiValues(value, ctx);
        }
    }

    /**
     * Only "[" marks a compound parameter, so "rate(x)" still goes to engine.get, unlike the rule
     * for functions.
     */
    private boolean isSimpleParameter(String value) {
        return !value.contains("[");
    }

    /**
     * Either "(" or "[" makes the text compound: "premium" goes to engine.call, while "premium(a)"
     * goes to the decoder.
     */
    private boolean isSimpleFunction(String value) {
        return !value.contains("(") && !value.contains("[");
    }

    public String getDigest(Type type, String rawValue) {
        return engine.getDigest(type, rawValue);
    }

}
