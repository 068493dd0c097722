/*
 * Tests whether a context value equals a second argument, which is first resolved from the context
 * when it names a context path and is otherwise used as given. Both operands are identified as
 * ValueHolders and compared only within matching types. Integers and decimals compare as numbers,
 * and strings may be lower-cased and trimmed when any argument matches a normalization option. Two
 * nulls are equal, while a value that identify cannot classify, or a type mismatch, raises a
 * runtime error instead of returning false.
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
import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class EqualsUtilFunction extends UtilFunction implements ContextualUtilFunction {

    public static final String CODE = "equals";
    public static final UtilFunction INSTANCE = new EqualsUtilFunction();

    @Override
    public Object call(OblevikContext ctx, Object[] args) {
        var path = getContextPath(converter, args);
        Object targetObject = ctx.get(path);
        if (args.length < 2) {
            throw createOblevikRuntimeException(CODE, "requires at least two arguments.");
        }
        // The path lookup has already happened; isEqual does the second lookup and the typed
        // comparison.
        return isEqual(ctx, targetObject, args);
    }

    private Boolean isEqual(OblevikContext ctx, Object targetObject, Object[] args) {
        Object otherObject = args[1];
        // The string form of the second argument is tested as a context path; when it matches, the
        // stored value replaces the literal.
        if (isContextPath(ctx, converter.getString(args[1]))) {
            otherObject = ctx.get(converter.getString(args[1]));
        }

        // Both null counts as equal before identify is called.
        if (targetObject == null && otherObject == null) {
            return true;
        }

        Optional<ValueHolder> targetObjOptional = IdentifyValueUtil.identify(targetObject);
        Optional<ValueHolder> otherObjOptional = IdentifyValueUtil.identify(otherObject);

        // Either side unclassified is an error, so both holders are present in the chain below.
        if (targetObjOptional.isEmpty() || otherObjOptional.isEmpty()) {
            throw createOblevikRuntimeException(CODE, "Cannot compare at least one of the types is not supported");
        }
        return targetObjOptional.flatMap(targetObjectHolder -> otherObjOptional.map(otherValueHolder -> compare(targetObjectHolder, otherValueHolder, args)))
                .orElse(null);
    }

    private Boolean compare(ValueHolder targetObjectHolder, ValueHolder otherValueHolder, Object[] args) {
        // Integer and decimal values are compared with compareTo, so 2 equals 2.00; two decimals
        // are compared the same way, so 2.0 equals 2.00.
        if (isMixedNumbers(targetObjectHolder, otherValueHolder)) {
            return targetObjectHolder.getBigDecimal().compareTo(otherValueHolder.getBigDecimal()) == 0;
        } else if (targetObjectHolder instanceof NumberHolder targetNumber && otherValueHolder instanceof NumberHolder otherNumber) {
            return targetNumber.getBigDecimal().compareTo(otherNumber.getBigDecimal()) == 0;
        } else if (targetObjectHolder instanceof IntegerHolder targetInteger && otherValueHolder instanceof IntegerHolder otherInteger) {
            // Two integers compare by equals on their values.
            return targetInteger.getValue().equals(otherInteger.getValue());
        } else if (targetObjectHolder instanceof BooleanHolder targetBoolean && otherValueHolder instanceof BooleanHolder otherBoolean) {
            return targetBoolean.getValue().equals(otherBoolean.getValue());
        } else if (targetObjectHolder instanceof LocalDateHolder targetDate && otherValueHolder instanceof LocalDateHolder otherDate) {
            // A date is never equal to a date-time; a mixed pair falls through to the mismatch
            // error.
            return targetDate.getValue().equals(otherDate.getValue());
        } else if (targetObjectHolder instanceof LocalDateTimeHolder targetDateTime && otherValueHolder instanceof LocalDateTimeHolder otherDateTime) {
            return targetDateTime.getValue().equals(otherDateTime.getValue());
        } else if (targetObjectHolder instanceof StringHolder targetHolder && otherValueHolder instanceof StringHolder otherHolder) {
            return stringsEqualsConsideringNormalizationOptions(args, targetHolder, otherHolder);
        }
        // Any pair not matched above, such as a boolean against a string, is reported as a type
        // mismatch.
        throw createCannotCompareOblevikException(targetObjectHolder, otherValueHolder);
    }

    private OblevikRuntimeException createCannotCompareOblevikException(ValueHolder targetObjectHolder, ValueHolder otherValueHolder) {
        return createOblevikRuntimeException(CODE, "Cannot compare '" + targetObjectHolder.getValue()
                + "' to '" + otherValueHolder.getValue() + "' types do not match");
    }

    /**
     * Lower-casing runs before trimming; with both options " Abc" and "abc " are equal, with
     * neither they differ.
     */
    private boolean stringsEqualsConsideringNormalizationOptions(Object [] args,
                                                                 StringHolder targetHolder,
                                                                 StringHolder otherHolder) {
        String target = targetHolder.getValue();
        String other = otherHolder.getValue();
        if (isIgnoreCase(args)) {
            target = target.toLowerCase();
            other = other.toLowerCase();
        }
        if (isTrim(args)) {
            target = target.trim();
            other = other.trim();
        }
        return target.equals(other);
    }

    /**
     * Every non-null argument, the path and the compared value included, is converted and tested,
     * so the option may appear in any position.
     */
    private boolean isIgnoreCase(Object[] args) {
        return Arrays.stream(args)
                .filter(Objects::nonNull)
                .map(converter::getString)
                .anyMatch(TextNormalizationOptions::isIgnoreCase);
    }

    /**
     * Scans the arguments the same way as isIgnoreCase, but for the trim option.
     */
    private boolean isTrim(Object[] args) {
        return Arrays.stream(args)
                .filter(Objects::nonNull)
                .map(converter::getString)
                .anyMatch(TextNormalizationOptions::isTrim);
    }
}
