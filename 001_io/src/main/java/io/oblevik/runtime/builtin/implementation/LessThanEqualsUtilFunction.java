/*
 * Implements the "lte" util function by reading the context value at the path from the arguments
 * and comparing it with the second argument. Both values pass through IdentifyValueUtil into typed
 * holders. A pair flagged as mixed numbers compares as BigDecimal, and same-kind pairs of
 * integers, numbers, dates, date-times or strings use their own ordering. Anything else is an
 * error.
 */
package io.oblevik.runtime.builtin.implementation;

import io.oblevik.runtime.builtin.utils.IdentifyValueUtil;
import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.engine.types.date.LocalDateHolder;
import io.oblevik.runtime.engine.types.datetime.LocalDateTimeHolder;
import io.oblevik.runtime.engine.types.integer.IntegerHolder;
import io.oblevik.runtime.engine.types.number.NumberHolder;
import io.oblevik.runtime.engine.types.string.StringHolder;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Singleton; true when the context value is at most the second argument.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class LessThanEqualsUtilFunction extends UtilFunction implements ContextualUtilFunction {

    public static final String CODE = "lte";
    public static final UtilFunction INSTANCE = new LessThanEqualsUtilFunction();

    @Override
    public Object call(OblevikContext ctx, Object[] args) {

        var path = getContextPath(converter, args);
        var targetObject = ctx.get(path);

        // The lookup above has already run when this check fails, so a missing second argument
        // never skips path resolution.
        if (args.length < 2) {
            throw createOblevikRuntimeException(CODE, "requires at least two arguments.");
        }

        return isLessThanOrEquals(args, targetObject);
    }

    private Object isLessThanOrEquals(Object[] args, Object targetObject) {
        Object otherObject = args[1];

        // Null comes back, not a boolean, when either value cannot be identified.
        return IdentifyValueUtil.identify(targetObject)
                .flatMap(targetObjectHolder -> IdentifyValueUtil.identify(otherObject)
                        .map(otherValueHolder -> compare(targetObjectHolder, otherValueHolder)))
                .orElse(null);
    }

    private Object compare(ValueHolder targetObjectHolder, ValueHolder otherValueHolder) {

        if (isMixedNumbers(targetObjectHolder, otherValueHolder)) {
            // Scale is ignored by compareTo, so 2.50 against 2.5 counts as equal and gives true.
            return targetObjectHolder.getBigDecimal().compareTo((otherValueHolder.getBigDecimal())) <= 0;
        }

        if (targetObjectHolder instanceof NumberHolder targetHolder && otherValueHolder instanceof NumberHolder otherHolder) {
            return targetHolder.getValue().compareTo(otherHolder.getValue()) <= 0;
        } else if (targetObjectHolder instanceof IntegerHolder targetHolder && otherValueHolder instanceof IntegerHolder otherHolder) {
            return targetHolder.getValue() <= otherHolder.getValue();
        } else if (targetObjectHolder instanceof LocalDateHolder targetHolder && otherValueHolder instanceof LocalDateHolder otherHolder) {
            // Not after means on or before, so equal dates give true.
            return !targetHolder.getValue().isAfter(otherHolder.getValue());
        } else if (targetObjectHolder instanceof LocalDateTimeHolder targetHolder && otherValueHolder instanceof LocalDateTimeHolder otherHolder) {
            return !targetHolder.getValue().isAfter(otherHolder.getValue());
        } else if (targetObjectHolder instanceof StringHolder targetHolder && otherValueHolder instanceof StringHolder otherHolder) {
            // Lexicographic and case-sensitive by UTF-16 code unit: "apple" against "apricot"
            // first differs at the third character, where 'p' sorts before 'r', so the result is
            // true.
            return targetHolder.getValue().compareTo(otherHolder.getValue()) <= 0;
        }

        // Thrown for any pair the branches above do not cover and that was not taken as mixed
        // numbers.
        throw createOblevikRuntimeException(CODE, "Cannot compare '" + targetObjectHolder.getValue() + "' to '" + otherValueHolder.getValue() + "' types do not match");
    }

}
