/*
 * Implements the "lt" util function: it compares the value at the context path from the arguments
 * with the second argument, and true means strictly smaller. Both sides go through
 * IdentifyValueUtil into typed holders. A mixed-number pair compares as BigDecimal, and same-kind
 * integers, numbers, dates, date-times and strings use their natural order. Other pairings throw,
 * and unidentifiable values give null.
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
public class LessThanUtilFunction extends UtilFunction implements ContextualUtilFunction {

    public static final String CODE = "lt";
    public static final UtilFunction INSTANCE = new LessThanUtilFunction();

    @Override
    public Object call(OblevikContext ctx, Object[] args) {

        var path = getContextPath(converter, args);
        var targetObject = ctx.get(path);

        // Runs after the lookup, so the path is resolved even when the argument count is too
        // small.
        if (args.length < 2) {
            throw createOblevikRuntimeException(CODE, "requires at least two arguments.");
        }

        return isLessThan(args, targetObject);
    }

    private Object isLessThan(Object[] args, Object targetObject) {
        Object otherObject = args[1];
        // When either value has no holder, the Optional chain ends empty and the result is null.
        return IdentifyValueUtil.identify(targetObject)
                .flatMap(targetObjectHolder -> IdentifyValueUtil.identify(otherObject)
                        .map(otherValueHolder -> compare(targetObjectHolder, otherValueHolder)))
                .orElse(null);
    }

    private Object compare(ValueHolder targetObjectHolder, ValueHolder otherValueHolder) {

        if (isMixedNumbers(targetObjectHolder, otherValueHolder)) {
            // compareTo ignores scale, so 3 against 3.00 gives 0 and strict less-than is false.
            return targetObjectHolder.getBigDecimal().compareTo((otherValueHolder.getBigDecimal())) < 0;
        }

        if (targetObjectHolder instanceof NumberHolder targetHolder && otherValueHolder instanceof NumberHolder otherHolder) {
            return targetHolder.getValue().compareTo(otherHolder.getValue()) < 0;
        } else if (targetObjectHolder instanceof IntegerHolder targetHolder && otherValueHolder instanceof IntegerHolder otherHolder) {
            return targetHolder.getValue() < otherHolder.getValue();
        } else if (targetObjectHolder instanceof LocalDateHolder targetHolder && otherValueHolder instanceof LocalDateHolder otherHolder) {
            // isBefore is strict, so equal dates give false.
            return targetHolder.getValue().isBefore(otherHolder.getValue());
        } else if (targetObjectHolder instanceof LocalDateTimeHolder targetHolder && otherValueHolder instanceof LocalDateTimeHolder otherHolder) {
            return targetHolder.getValue().isBefore(otherHolder.getValue());
        } else if (targetObjectHolder instanceof StringHolder targetHolder && otherValueHolder instanceof StringHolder otherHolder) {
            // Case-sensitive code-unit order: "Zebra" against "apple" is true because 'Z' (90)
            // sorts before 'a' (97).
            return targetHolder.getValue().compareTo(otherHolder.getValue()) < 0;
        }

        // Any pair not matched above and not flagged as mixed numbers ends here.
        throw createOblevikRuntimeException(CODE, "Cannot compare '" + targetObjectHolder.getValue() + "' to '" + otherValueHolder.getValue() + "' types do not match");
    }

}
