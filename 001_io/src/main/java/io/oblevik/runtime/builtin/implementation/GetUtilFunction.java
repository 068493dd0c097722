/*
 * Implements the "get" util function, which resolves a context path from the call arguments
 * through the inherited converter and returns whatever the context holds there, null included.
 */
package io.oblevik.runtime.builtin.implementation;

import io.oblevik.runtime.core.OblevikContext;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class GetUtilFunction extends UtilFunction implements ContextualUtilFunction {


    public static final String CODE = "get";
    public static final UtilFunction INSTANCE = new GetUtilFunction();

    @Override
    public Object call(OblevikContext ctx, Object[] args) {
        var path = getContextPath(converter, args);
        return ctx.get(path);
    }
}
