/*
 * Implements the "isEmpty" util function: the arguments name a context path, and whatever the
 * context returns for it, null included, goes straight to RhinoUtil.isEmpty, whose result is
 * returned unchanged.
 */
package io.oblevik.runtime.builtin.implementation;

import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.rhino.RhinoUtil;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class IsEmptyUtilFunction extends UtilFunction implements ContextualUtilFunction {

    public static final String CODE = "isEmpty";
    public static final UtilFunction INSTANCE = new IsEmptyUtilFunction();

    @Override
    public Object call(OblevikContext ctx, Object[] args) {

        var path = getContextPath(converter, args);
        var targetObject = ctx.get(path);
        return RhinoUtil.isEmpty(targetObject);
    }
}
