/*
 * Implements the "gte" util function: it checks that the value at the context path from the
 * arguments is greater than or equal to the second argument. Both sides are first identified as
 * typed holders. A pair flagged as mixed numbers compares as BigDecimal, while integers, numbers,
 * strings, dates and date-times compare only against their own kind. Any other pairing is an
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

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class GreaterThanEqualsUtilFunction extends UtilFunction implements ContextualUtilFunction {

    public static final String CODE = "gte";
    public static final UtilFunction INSTANCE = new GreaterThanEqualsUtilFunction();

    @Override
    public Object call(OblevikContext ctx, Object[] args) {

        var path = getContextPath(converter, args);
        var targetObject = ctx.get(path);

        // The count check runs after the context lookup, so the path is resolved even for a
        // one-argument call.
        if (args.length < 2) {
            throw createOblevikRuntimeException(CODE, "requires at least two arguments.");
        }

        return isGreaterThanOrEquals(args, targetObject);
    }

    private Object isGreaterThanOrEquals(Object[] args, Object targetObject) {
        Object otherObject = args[1];

        // If either side cannot be identified, the empty Optional turns into null rather than
        // false, so callers see three outcomes: true, false or null.
        return IdentifyValueUtil.identify(targetObject)
                .flatMap(targetObjectHolder -> IdentifyValueUtil.identify(otherObject)
                        .map(otherValueHolder -> compare(targetObjectHolder, otherValueHolder, otherObject)))
                .orElse(null);
    }

    private Object compare(ValueHolder targetObjectHolder, ValueHolder otherValueHolder, Object otherObject) {

        // BigDecimal.compareTo ignores scale, so 5 against 5.0 gives 0 and therefore true.
        if (isMixedNumbers(targetObjectHolder, otherValueHolder)) {
            return targetObjectHolder.getBigDecimal().compareTo((otherValueHolder.getBigDecimal())) >= 0;
        }

        if (targetObjectHolder instanceof NumberHolder targetHolder && otherValueHolder instanceof NumberHolder otherHolder) {
            return targetHolder.getValue().compareTo(otherHolder.getValue()) >= 0;
        } else if (targetObjectHolder instanceof IntegerHolder targetHolder && otherValueHolder instanceof IntegerHolder otherHolder) {
            return targetHolder.getValue() >= otherHolder.getValue();
        } else if (targetObjectHolder instanceof StringHolder targetHolder && otherValueHolder instanceof StringHolder otherHolder) {
            // String.compareTo orders by UTF-16 code unit and is case-sensitive: "B" against "a"
            // is negative, so the result is false.
            return targetHolder.getValue().compareTo(otherHolder.getValue()) >= 0;
        } else if (targetObjectHolder instanceof LocalDateHolder targetHolder && otherValueHolder instanceof LocalDateHolder otherHolder) {
            // Not before means on or after, which gives the equality case that isAfter alone would
            // miss.
            return !targetHolder.getValue().isBefore(otherHolder.getValue());
        } else if (targetObjectHolder instanceof LocalDateTimeHolder targetHolder && otherValueHolder instanceof LocalDateTimeHolder otherHolder) {
            return !targetHolder.getValue().isBefore(otherHolder.getValue());
        }

        throw createOblevikRuntimeException(CODE, "Cannot compare '" + targetObjectHolder.getValue() + "' to '" + otherObject + "' types do not match");
    }

}
