/*
 * Implements the "size" util function: it looks up the context value at the path from the
 * arguments and reports a size for it. Collections give their element count. Other values are
 * identified as typed holders; numeric, boolean and date kinds are rejected, and the rest are
 * sized by their own size method, their int value or their string length. A null value, numbers
 * other than Integer and BigDecimal, and unidentifiable values give null.
 */
package io.oblevik.runtime.builtin.implementation;

import io.oblevik.runtime.builtin.utils.IdentifyValueUtil;
import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.engine.types.bool.BooleanHolder;
import io.oblevik.runtime.engine.types.date.LocalDateHolder;
import io.oblevik.runtime.engine.types.datetime.LocalDateTimeHolder;
import io.oblevik.runtime.engine.types.integer.IntegerHolder;
import io.oblevik.runtime.engine.types.number.NumberHolder;
import io.oblevik.runtime.engine.types.string.StringHolder;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.rhino.value.RhinoParamValue;

import java.math.BigDecimal;
import java.util.Collection;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class SizeUtilFunction extends UtilFunction implements ContextualUtilFunction {

    public static final String CODE = "size";
    public static final UtilFunction INSTANCE = new SizeUtilFunction();

    @Override
    public Object call(OblevikContext ctx, Object[] args) {
        var path = getContextPath(converter, args);
        var obj = ctx.get(path);

        if (obj == null) {
            return null;
        }

        return size(obj, path);
    }

    private Object size(Object obj, String path) {

        // Collections are counted before any identification, so a list of 3 items gives 3 whatever
        // its elements are.
        if (obj instanceof Collection<?> collection) {
            return collection.size();
        } else if (obj instanceof Number && !(obj instanceof Integer) && !(obj instanceof BigDecimal)) {
            // Numbers other than Integer and BigDecimal have no size; those two fall through below.
            return null;
        }

        // An unidentifiable value gives null; an identified one is screened by getSupportedType
        // and then sized.
        return IdentifyValueUtil.identify(obj)
                .map(this::getSupportedType)
                .map(targetObjectHolder -> getSize(obj, targetObjectHolder, path))
                .orElse(null);
    }

    /**
     * Throws rather than returning null, so an unsupported kind stops the whole call with an
     * error.
     */
    private ValueHolder getSupportedType(ValueHolder targetObjectHolder) {
        if (targetObjectHolder instanceof NumberHolder
                || targetObjectHolder instanceof IntegerHolder
                || targetObjectHolder instanceof BooleanHolder
                || targetObjectHolder instanceof LocalDateHolder
                || targetObjectHolder instanceof LocalDateTimeHolder) {
            throw createOblevikRuntimeException(CODE, "Unsupported element type for formatting: " + targetObjectHolder.getValue().getClass().getSimpleName());
        }
        return targetObjectHolder;
    }

    private Object getSize(Object obj, ValueHolder targetObjectHolder, String path) {
        // These branches test the raw context object, not the holder, so a ParamValue,
        // RhinoParamValue or MultiValue is sized by its own size() even if it was identified as a
        // string holder.
        if (obj instanceof ParamValue paramValue) {
            return paramValue.size();
        } else if (obj instanceof RhinoParamValue paramValue) {
            return paramValue.size();
        } else if (obj instanceof MultiValue multiValue) {
            return multiValue.size();
        } else if (obj instanceof ValueHolder valueHolder) {
            // A raw ValueHolder reports its int value as its size, not a length.
            return valueHolder.intValue();
        } else if (targetObjectHolder instanceof StringHolder targetHolder) {
            // Only a string holder that no branch above matched is measured by length: "abc" gives
            // 3.
            return targetHolder.getValue().length();
        }

        // Reached by identified holders of any other kind; the message names the path, not the
        // value.
        throw createSizeNotSupportedException(path);
    }

    private OblevikRuntimeException createSizeNotSupportedException(String path) {
        return createOblevikRuntimeException(CODE, " Size of " + path + " is not supported");
    }

}
