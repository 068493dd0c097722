/*
 * Computes the difference between a value looked up in the context and a second argument, choosing
 * the arithmetic by the runtime types of both. call resolves the first argument to a context
 * value. When the second argument names a context entry, the flow goes through
 * getDiffBetweenTwoObjectInCtx and compareTwoCtxObject; otherwise the raw text goes through
 * getDiff and compare. Numbers are subtracted, and two dates give a signed count of the unit named
 * by the third argument. A single date is shifted back by an amount built from the second and
 * third arguments, and text has the other text removed. If identify yields nothing for either
 * value, the result is null.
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
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.rhino.RhinoUtil;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.UnsupportedTemporalTypeException;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class DiffUtilFunction extends UtilFunction implements ContextualUtilFunction {

    /**
     * Tags most errors raised here through createOblevikRuntimeException.
     */
    public static final String CODE = "diff";
    /**
     * One shared instance; the private constructor prevents others, and the class holds no
     * per-call state.
     */
    public static final UtilFunction INSTANCE = new DiffUtilFunction();
    
    /**
     * Formatted with the time token when a date without time cannot subtract a time-based amount.
     */
    private static final String DATE_WITHOUT_TIME_MESSAGE = "time token '%s' cannot be used with a date without time, use days, months or years";
    private static final String PARSE_TEMPORAL_AMOUNT_EXCEPTION_MESSAGE = "Unable to parse temporal amount, provided values are incorrect";

    @Override
    public Object call(OblevikContext ctx, Object[] args) {
        var path = getContextPath(converter, args);
        Object targetObject = ctx.get(path);
        if (args.length < 2) {
            throw createOblevikRuntimeException(CODE, "requires at least two arguments.");
        }
        String diff = converter.getString(args[1]);
        // A blank second argument yields null rather than an error, before any type is checked.
        if (RhinoUtil.isBlank(diff)) {
            return null;
        }
        // A second argument that names a context entry is replaced by the stored value; otherwise
        // the argument text itself is the other operand.
        if (isContextPath(ctx, diff)) {
            var diffObj = ctx.get(diff);
            return getDiffBetweenTwoObjectInCtx(args, targetObject, diffObj);
        } else {
            return getDiff(args, targetObject, diff);
        }
    }

    private Object getDiff(Object[] args, Object targetObject, String otherObject) {
        // The literal text is passed to identify, which picks the holder type that compare
        // dispatches on; an empty result on either side ends the chain in null.
        return IdentifyValueUtil.identify(targetObject)
                .flatMap(targetObjectHolder -> IdentifyValueUtil.identify(otherObject)
                        .map(otherValueHolder -> compare(args, otherObject, targetObjectHolder, otherValueHolder)))
                .orElse(null);
    }

    /**
     * Branch order matters: pure number pairs are handled first, then date pairs, then a date or
     * text target against any other value.
     */
    private Object compare(Object[] args, String otherObject, ValueHolder targetObjectHolder, ValueHolder otherValueHolder) {
        if (targetObjectHolder instanceof NumberHolder && otherValueHolder instanceof NumberHolder) {
            // Two decimals subtract to a BigDecimal with no narrowing, so 5.5 minus 2.5 gives 3.0.
            return targetObjectHolder.getBigDecimal().subtract(otherValueHolder.getBigDecimal());
        } else if (targetObjectHolder instanceof IntegerHolder && otherValueHolder instanceof IntegerHolder) {
            // Two integers, so 7 minus 3 gives the Integer 4; a difference outside int range stays
            // a BigDecimal.
            return toIntegerIfPossible(targetObjectHolder.getBigDecimal().subtract(otherValueHolder.getBigDecimal()));
        } else if (targetObjectHolder instanceof NumberHolder && otherValueHolder instanceof IntegerHolder
                || targetObjectHolder instanceof IntegerHolder && otherValueHolder instanceof NumberHolder) {
            return subtractWithoutTruncation(targetObjectHolder, otherValueHolder);
        }
        else if (isDate(targetObjectHolder) && isDate(otherValueHolder)) {
            // A literal that identify reads as a date is counted in units like a context date;
            // compareTwoCtxObject needs both sides to be the same date type.
            return compareTwoCtxObject(args, targetObjectHolder, otherValueHolder);
        } else if (targetObjectHolder instanceof LocalDateHolder localDate) {
            // Requires a third argument and checks that the second is a number and the third a
            // string before the time token is read.
            validateDateArguments(args);
            return diff(localDate.getValue(), otherObject, converter.getString(args[2]));
        } else if (targetObjectHolder instanceof LocalDateTimeHolder localDateTime) {
            validateDateArguments(args);
            return diff(localDateTime.getValue(), otherObject, converter.getString(args[2]));
        } else if (targetObjectHolder instanceof StringHolder text) {
            // The other argument's raw text is removed from the target whatever type identify gave
            // it, so "a-b-c" minus "-" gives "abc".
            return diff(text.getValue(), otherObject);
        } else if (targetObjectHolder instanceof StringHolder && !(otherValueHolder instanceof StringHolder)) {
            return diff(targetObjectHolder.getString(), otherValueHolder.getString());
        }
        throw createOblevikRuntimeException(CODE, String.format("'%s' and '%s' must be compatible type", args[0], args[1]));
    }

    private Object getDiffBetweenTwoObjectInCtx(Object[] args, Object targetObject, Object otherObject) {
        // Same Optional chain as getDiff, but both operands are values already taken from the
        // context.
        return IdentifyValueUtil.identify(targetObject)
                .flatMap(targetObjectHolder -> IdentifyValueUtil.identify(otherObject)
                        .map(otherValueHolder -> compareTwoCtxObject(args, targetObjectHolder, otherValueHolder)))
                .orElse(null);
    }

    /**
     * Unlike compare, two decimals go through subtractWithoutTruncation, so 5.0 minus 2.0 from the
     * context gives the Integer 3.
     */
    private Object compareTwoCtxObject(Object[] args, ValueHolder targetObjectHolder, ValueHolder otherValueHolder) {
        if (targetObjectHolder instanceof NumberHolder && otherValueHolder instanceof NumberHolder) {
            return subtractWithoutTruncation(targetObjectHolder, otherValueHolder);
        } else if (targetObjectHolder instanceof IntegerHolder && otherValueHolder instanceof IntegerHolder) {
            // Two integers give a BigDecimal here, not narrowed to Integer.
            return targetObjectHolder.getBigDecimal().subtract(otherValueHolder.getBigDecimal());
        } else if (isMixedNumbers(targetObjectHolder, otherValueHolder)) {
            return subtractWithoutTruncation(targetObjectHolder, otherValueHolder);
        }
        else if (targetObjectHolder instanceof LocalDateTimeHolder dateTime && otherValueHolder instanceof LocalDateTimeHolder otherDateTime) {
            // Same-kind dates need a third argument naming the unit; the count is negative when
            // the context date is later than the other, so a target ten days after the other gives
            // -10 for days.
            validateTwoDateArguments(args);
            return diffDates(dateTime.getValue(), otherDateTime.getValue(), args);
        } else if (targetObjectHolder instanceof LocalDateHolder date && otherValueHolder instanceof LocalDateHolder otherDate) {
            validateTwoDateArguments(args);
            return diffDates(date.getValue(), otherDate.getValue(), args);
        } else if (targetObjectHolder instanceof StringHolder text && otherValueHolder instanceof StringHolder otherText) {
            // Removes every occurrence of the second string from the first.
            return diff(text.getValue(), otherText.getValue());
        }
        throw createOblevikRuntimeException(CODE, "Cannot get difference between '" + targetObjectHolder.getValue()
                + "' and '" + otherValueHolder.getValue() + "' types do not match");
    }

    // Yields an Integer when both operands are whole numbers and the result fits, otherwise a BigDecimal
    private Object subtractWithoutTruncation(ValueHolder target, ValueHolder other) {
        // Both operands are whole, e.g. 4.00 and 1, so the difference 3.00 becomes the Integer 3;
        // with a fraction, as in 4.5 and 1, the BigDecimal 3.5 is kept.
        BigDecimal targetDecimal = target.getBigDecimal();
        BigDecimal otherDecimal = other.getBigDecimal();

        if (isIntegral(targetDecimal) && isIntegral(otherDecimal)) {
            return toIntegerIfPossible(targetDecimal.subtract(otherDecimal));
        }

        return targetDecimal.subtract(otherDecimal);
    }

    private static Object toIntegerIfPossible(BigDecimal value) {
        try {
            // intValueExact throws when the value has a nonzero fraction or lies outside int
            // range; the BigDecimal is then returned unchanged.
            return value.intValueExact();
        } catch (ArithmeticException exception) {
            return value;
        }
    }

    private static boolean isIntegral(BigDecimal value) {
        // Zero passes at any scale; otherwise stripping trailing zeros leaves a non-positive scale
        // only for whole numbers, e.g. 300 strips to 3E+2 with scale -2, while 2.50 strips to 2.5
        // with scale 1.
        return value.signum() == 0 || value.stripTrailingZeros().scale() <= 0;
    }

    /**
     * Counts whole units from date to diffDate, dropping any partial unit; only day, month and
     * year tokens apply to a date without time.
     */
    private Long diffDates(LocalDate date, LocalDate diffDate, Object[] args) {
        DateToken token = DateToken.find(converter.getString(args[2]));
        return switch (token) {
            case DAY -> ChronoUnit.DAYS.between(date, diffDate);
            case MONTH -> ChronoUnit.MONTHS.between(date, diffDate);
            case YEAR -> ChronoUnit.YEARS.between(date, diffDate);
            default -> throw new OblevikRuntimeException("Unexpected value: " + token);
        };
    }

    /**
     * The date-time version also counts seconds, minutes and hours; a switch expression without
     * default must list every DateToken constant.
     */
    private Long diffDates(LocalDateTime date, LocalDateTime diffDate, Object[] args) {
        DateToken token = DateToken.find(converter.getString(args[2]));
        return switch (token) {
            case DAY -> ChronoUnit.DAYS.between(date, diffDate);
            case MONTH -> ChronoUnit.MONTHS.between(date, diffDate);
            case YEAR -> ChronoUnit.YEARS.between(date, diffDate);
            case SECOND -> ChronoUnit.SECONDS.between(date, diffDate);
            case MINUTE -> ChronoUnit.MINUTES.between(date, diffDate);
            case HOUR -> ChronoUnit.HOURS.between(date, diffDate);
        };
    }

    private LocalDateTime diff(LocalDateTime date, String diff, String timeToken) {
        return diffToken(date, diff, timeToken);
    }

    private LocalDate diff(LocalDate date, String diff, String timeToken) {
        return diffToken(date, diff, timeToken);
    }

    /**
     * A null or blank text to remove returns the input unchanged; otherwise replace removes each
     * literal, non-regex occurrence.
     */
    private String diff(String text, String removedText) {
        if (removedText == null || RhinoUtil.isBlank(removedText)) {
            return text;
        }
        return text.replace(removedText, "");
    }

    private LocalDateTime diffToken(LocalDateTime localDateTime, String text, String timeToken) {
        // Subtracts the amount built from the text and token; an empty parse result becomes a
        // runtime error.
        return toTemporalAmount(text, timeToken)
                .map(localDateTime::minus)
                .orElseThrow(() -> createOblevikRuntimeException(CODE, PARSE_TEMPORAL_AMOUNT_EXCEPTION_MESSAGE));
    }

    private LocalDate diffToken(LocalDate localDate, String text, String timeToken) {
        // LocalDate.minus rejects time-based amounts with UnsupportedTemporalTypeException, which
        // is rethrown with a message naming the token.
        try {
            return toTemporalAmount(text, timeToken)
                    .map(localDate::minus)
                    .orElseThrow(() -> createOblevikRuntimeException(CODE, PARSE_TEMPORAL_AMOUNT_EXCEPTION_MESSAGE));
        } catch (UnsupportedTemporalTypeException exception) {
            throw createOblevikRuntimeException(CODE, String.format(DATE_WITHOUT_TIME_MESSAGE, timeToken), exception);
        }
    }

    /**
     * Checks run in order: argument count, then a numeric second argument, then a string third
     * argument.
     */
    private void validateDateArguments(Object[] args) {
        if (args.length < 3) {
            throw createOblevikRuntimeException(CODE, "date missing time token argument, please provide one of acceptable tokens " + DateToken.ACCEPTABLE_TOKENS);
        } else if (!isValid(args[1], Number.class)) {
            throw createOblevikRuntimeException(CODE, "the second argument must be a number of time units or a date.");
        } else if (!isValid(args[2], String.class)) {
            throw createOblevikRuntimeException(CODE, "the third argument must be a time token. Acceptable values are " + DateToken.ACCEPTABLE_TOKENS);
        }
    }

    /**
     * Same as validateDateArguments but without the numeric check, since the second operand is
     * already a date.
     */
    private void validateTwoDateArguments(Object[] args) {
        if (args.length < 3) {
            throw createOblevikRuntimeException(CODE, "date missing time token argument, please provide one of acceptable tokens " + DateToken.ACCEPTABLE_TOKENS);
        } else if (!isValid(args[2], String.class)) {
            throw createOblevikRuntimeException(CODE, "the third argument must be a time token. Acceptable values are " + DateToken.ACCEPTABLE_TOKENS);
        }
    }

    private static boolean isDate(ValueHolder holder) {
        return holder instanceof LocalDateHolder || holder instanceof LocalDateTimeHolder;
    }
}
