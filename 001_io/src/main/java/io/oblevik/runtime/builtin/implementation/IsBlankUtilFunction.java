/*
 * Implements the "isBlank" util function: the arguments name a context path, and whatever the
 * context returns for it, null included, goes straight to RhinoUtil.isBlank, whose result is
 * returned unchanged.
 */
package io.oblevik.runtime.builtin.implementation;

import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.rhino.RhinoUtil;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class IsBlankUtilFunction extends UtilFunction implements ContextualUtilFunction {

    public static final String CODE = "isBlank";
    public static final UtilFunction INSTANCE = new IsBlankUtilFunction();

    @Override
    public Object call(OblevikContext ctx, Object[] args) {
        var path = getContextPath(converter, args);
        var targetObject = ctx.get(path);
        return RhinoUtil.isBlank(targetObject);
    }
}
