/*
 * Reports whether the context holds a value at the path taken from the arguments that is non-null
 * and whose string form is not empty.
 */
package io.oblevik.runtime.builtin.implementation;

import io.oblevik.runtime.core.OblevikContext;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ExistUtilFunction extends UtilFunction implements ContextualUtilFunction {

    public static final String CODE = "exist";
    public static final UtilFunction INSTANCE = new ExistUtilFunction();

    @Override
    public Object call(OblevikContext ctx, Object[] args) {
        var path = getContextPath(converter, args);
        var obj = ctx.get(path);
        if (obj == null) {
            return false;
        }
        // A value whose string conversion is null or empty counts as absent.
        var ctxElementValue = converter.getString(obj);
        return ctxElementValue != null && !ctxElementValue.isEmpty();
    }
}
