/*
 * Trims a value read from the context, where the kind of trimming depends on what the value is.
 * call resolves the path and fetches the object. trim first tries toList, and for list-like input
 * it returns a copy with null elements removed, without trimming the elements themselves. Other
 * values go through IdentifyValueUtil.identify, and trimHolderValue unwraps the typed holder it
 * returns, trimming only strings.
 */
package io.oblevik.runtime.builtin.implementation;

import io.oblevik.runtime.builtin.utils.IdentifyValueUtil;
import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.engine.types.bool.BooleanHolder;
import io.oblevik.runtime.engine.types.date.LocalDateHolder;
import io.oblevik.runtime.engine.types.datetime.LocalDateTimeHolder;
import io.oblevik.runtime.engine.types.integer.IntegerHolder;
import io.oblevik.runtime.engine.types.number.NumberHolder;
import io.oblevik.runtime.engine.types.string.StringHolder;

import java.util.Objects;

import lombok.NoArgsConstructor;

import static lombok.AccessLevel.PRIVATE;

@NoArgsConstructor(access = PRIVATE)
public class TrimUtilFunction extends UtilFunction implements ContextualUtilFunction {

    public static final String CODE = "trim";

    public static final UtilFunction INSTANCE = new TrimUtilFunction();

    @Override
    public Object call(final OblevikContext ctx, final Object[] args) {
        var path = getContextPath(converter, args);
        var object = ctx.<Object>get(path);
        return trim(object);
    }

    /**
     * toList returns null for anything that is not array- or iterable-like, and that null is the
     * signal to fall through to scalar handling. A null target, or a type identify does not
     * recognise such as a map, ends as null rather than an error.
     */
    private Object trim(Object targetObject) {
        var elements = toList(targetObject);
        if (elements != null) {
            return elements.stream()
                .filter(Objects::nonNull)
                .toList();
        }

        return IdentifyValueUtil.identify(targetObject)
            .map(targetObjectHolder -> trimHolderValue(targetObject, targetObjectHolder))
            .orElse(null);
    }

    /**
     * Only the string branch trims. A string that identify classifies as integer, number, boolean
     * or date comes back as the decoded value, for example a BigDecimal, not as a trimmed string,
     * and both numeric holder kinds are normalised to BigDecimal.
     */
    private Object trimHolderValue(Object targetObject, ValueHolder targetObjectHolder) {
        if (targetObjectHolder instanceof NumberHolder targetHolder) {
            return targetHolder.getBigDecimal();
        }
        if (targetObjectHolder instanceof IntegerHolder targetHolder) {
            return targetHolder.getBigDecimal();
        }
        if (targetObjectHolder instanceof BooleanHolder targetHolder) {
            return targetHolder.getValue();
        }
        if (targetObjectHolder instanceof LocalDateHolder targetHolder) {
            return targetHolder.getValue();
        }
        if (targetObjectHolder instanceof LocalDateTimeHolder targetHolder) {
            return targetHolder.getValue();
        }
        if (targetObjectHolder instanceof StringHolder targetHolder) {
            return targetHolder.getValue().trim();
        }

        throw createOblevikRuntimeException(CODE, "Cannot trim '" + targetObject + " type is not supported!");
    }
}
