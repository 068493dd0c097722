/*
 * Implements the add util function. The first argument is a context path whose value is the
 * target, the second is a literal or another context path, and an optional third is a time token.
 * Both sides are wrapped in value holders by IdentifyValueUtil and dispatched by kind: number
 * addition, string concatenation, shifting a date by a count of units, or adding the whole-unit
 * gap between two dates. Unsupported pairs raise OblevikRuntimeException tagged with CODE, while
 * values that cannot be identified yield null.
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

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.temporal.ChronoUnit;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalAmount;
import java.time.temporal.UnsupportedTemporalTypeException;

import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

import static lombok.AccessLevel.PRIVATE;

@NoArgsConstructor(access = PRIVATE)
public class AddUtilFunction extends UtilFunction implements ContextualUtilFunction {

/**
 * Registry key used by UtilFunctionExecutorImpl and the prefix of this function's error messages.
 */
public static final String CODE = "add";
public static final UtilFunction INSTANCE = new AddUtilFunction();

private static final String DATE_WITHOUT_TIME_MESSAGE = "time token '%s' cannot be used with a date without time, use days, months or years";
private static final String PARSE_TEMPORAL_AMOUNT_EXCEPTION_MESSAGE = "Unable to parse temporal amount, provided values are incorrect";

@Override
public Object call(OblevikContext ctx, Object[] args) {
    // getContextPath fails first when there are no arguments or the first is blank. A single valid
    // path therefore reaches the length check below and fails there.
    final String path = getContextPath(converter, args);
    if (args.length < 2) {
        throw createOblevikRuntimeException(CODE, "function requires at least two arguments.");
    }
    final String appendValue = converter.getString(args[1]);
    // The target is read before the blank check, but a blank second argument still returns null
    // whatever the target holds.
    final Object targetObject = ctx.get(path);
    if (StringUtils.isBlank(appendValue)) {
        return null;
    }
    // When the second argument names a context path, its context value replaces the literal text,
    // so two stored values are added.
    if (isContextPath(ctx, appendValue)) {
        final Object appendCtxObj = ctx.get(appendValue);
        return addTwoObjectFromCtx(args, targetObject, appendCtxObj);
    } else {
        return add(args, targetObject, appendValue);
    }
}

/**
 * Returns null when IdentifyValueUtil gives no holder for either the target or the literal.
 */
private Object add(Object[] args, Object targetObject, String appendValue) {
    return IdentifyValueUtil.identify(targetObject)
            .flatMap(targetObjectHolder -> IdentifyValueUtil.identify(appendValue)
                    .map(otherValueHolder -> add(args, targetObject, appendValue, targetObjectHolder, otherValueHolder)))
            .orElse(null);
}

private Object add(Object[] args, Object targetObject, String appendValue, ValueHolder targetObjectHolder, ValueHolder appendValueHolder) {
    // Number and integer holders are combined in all four pairings, and each pairing produces a
    // BigDecimal sum.
    if (targetObjectHolder instanceof NumberHolder objectNumber && appendValueHolder instanceof NumberHolder appendHolder) {
        return add(objectNumber.getValue(), appendHolder.getValue());
    } else if (targetObjectHolder instanceof IntegerHolder objectNumber && appendValueHolder instanceof IntegerHolder appendHolder) {
        return add(objectNumber.getBigDecimal(), appendHolder.getBigDecimal());
    } else if (targetObjectHolder instanceof NumberHolder objectNumber && appendValueHolder instanceof IntegerHolder appendHolder) {
        return add(objectNumber.getBigDecimal(), appendHolder.getBigDecimal());
    } else if (targetObjectHolder instanceof IntegerHolder objectNumber && appendValueHolder instanceof NumberHolder appendHolder) {
        return add(objectNumber.getBigDecimal(), appendHolder.getBigDecimal());
    } else if (isDate(targetObjectHolder) && isDate(appendValueHolder)) {
        return addTwoObjectFromCtx(args, targetObject, appendValue, targetObjectHolder, appendValueHolder);
    } else if (targetObjectHolder instanceof LocalDateHolder date) {
        validateDateArguments(args);
        return add(date.getValue(), appendValue, converter.getString(args[2]));
    } else if (targetObjectHolder instanceof LocalDateTimeHolder date) {
        validateDateArguments(args);
        return add(date.getValue(), appendValue, converter.getString(args[2]));
    } else if (targetObject instanceof String text) {
        return add(text, appendValue);
    } else {
        throw createOblevikRuntimeException(CODE, String.format("Cannot add %s to %s, unsupported types", args[0], args[1]));
    }
}

private Object addTwoObjectFromCtx(Object[] args, Object targetObject, Object otherObject) {
    return IdentifyValueUtil.identify(targetObject)
            .flatMap(targetObjectHolder -> IdentifyValueUtil.identify(otherObject)
                    .map(otherValueHolder -> addTwoObjectFromCtx(args, targetObject, otherObject, targetObjectHolder, otherValueHolder)))
            .orElse(null);
}

private Object addTwoObjectFromCtx(Object[] args, Object targetObject, Object otherObject, ValueHolder targetObjectHolder, ValueHolder otherValueHolder) {
    // Same dispatch as the literal overload, but both values come from the context. Mixed number
    // kinds are allowed through isMixedNumbers, and a string target absorbs any other holder
    // through getString.
    if (targetObjectHolder instanceof NumberHolder objectNumber && otherValueHolder instanceof NumberHolder appendHolder) {
        return objectNumber.getValue().add(appendHolder.getValue());
    } else if (targetObjectHolder instanceof IntegerHolder objectNumber && otherValueHolder instanceof IntegerHolder appendHolder) {
        return add(objectNumber.getBigDecimal(), appendHolder.getBigDecimal());
    } else if (isMixedNumbers(targetObjectHolder, otherValueHolder)) {
        return targetObjectHolder.getBigDecimal().add(otherValueHolder.getBigDecimal());
    } else if (targetObjectHolder instanceof LocalDateHolder date && otherValueHolder instanceof LocalDateHolder otherDate) {
        validateTwoDateArguments(args);
        return addDates(date.getValue(), otherDate.getValue(), args);
    } else if (targetObjectHolder instanceof LocalDateTimeHolder date && otherValueHolder instanceof LocalDateTimeHolder otherDate) {
        validateTwoDateArguments(args);
        return addDates(date.getValue(), otherDate.getValue(), args);
    } else if (targetObjectHolder instanceof StringHolder text && otherValueHolder instanceof StringHolder appendText) {
        return add(text.getValue(), appendText.getValue());
    } else if (targetObjectHolder instanceof StringHolder text && !(otherValueHolder instanceof StringHolder)) {
        return add(text.getValue(), otherValueHolder.getString());
    } else {
        throw createOblevikRuntimeException(CODE, "Cannot add '" + targetObject + "' to '" + otherObject + "' types do not match");
    }
}

/**
 * Adds to target the gap to addObject counted in whole units of the token, so remainders are
 * dropped. With token M and addObject two months and 25 days later, the result is target plus 2
 * months. Time tokens are rejected because a LocalDate has no time part.
 */
private LocalDate addDates(LocalDate target, LocalDate addObject, Object[] args) {
    final DateToken token = DateToken.find(converter.getString(args[2]));
    return switch (token) {
        case DAY, YEAR, MONTH -> target.plus(getPeriodBetween(target, addObject, token));
        default -> throw createOblevikRuntimeException(CODE, "Unexpected value: " + token);
    };
}

/**
 * Date-times accept all six tokens: day-based ones become a Period and time ones a Duration. The
 * switch covers every constant, so it needs no default.
 */
private LocalDateTime addDates(LocalDateTime target, LocalDateTime anotherObjInstant, Object[] args) {
    final DateToken token = DateToken.find(converter.getString(args[2]));
    return switch (token) {
        case DAY, YEAR, MONTH -> target.plus(getPeriodBetween(target, anotherObjInstant, token));
        case SECOND, MINUTE, HOUR -> target.plus(getDurationBetween(target, anotherObjInstant, token));
    };
}

/**
 * ChronoUnit.between truncates toward zero and turns negative when anotherObject is earlier, in
 * which case adding the result moves target backwards.
 */
private TemporalAmount getPeriodBetween(Temporal target, Temporal anotherObject, DateToken token) {
    return switch (token) {
        case DAY -> {
            final int between = (int) ChronoUnit.DAYS.between(target, anotherObject);
            yield Period.ofDays(between);
        }
        case YEAR -> {
            final int between = (int) ChronoUnit.YEARS.between(target, anotherObject);
            yield Period.ofYears(between);
        }
        case MONTH -> {
            final int between = (int) ChronoUnit.MONTHS.between(target, anotherObject);
            yield Period.ofMonths(between);
        }
        default -> throw createOblevikRuntimeException(CODE, "Unexpected value: " + token);
    };
}

/**
 * Counts whole time units the same way. Target 10:00 and the other value at 12:59 with token h
 * give 2, so the result is 12:00.
 */
private TemporalAmount getDurationBetween(Temporal target, Temporal anotherObject, DateToken token) {
    return switch (token) {
        case SECOND -> {
            final int between = (int) ChronoUnit.SECONDS.between(target, anotherObject);
            yield Duration.ofSeconds(between);
        }
        case MINUTE -> {
            final int between = (int) ChronoUnit.MINUTES.between(target, anotherObject);
            yield Duration.ofMinutes(between);
        }
        case HOUR -> {
            final int between = (int) ChronoUnit.HOURS.between(target, anotherObject);
            yield Duration.ofHours(between);
        }
        default -> throw new OblevikRuntimeException("Unexpected value: " + token);
    };
}

private LocalDateTime add(LocalDateTime date, String appendValue, String timeToken) {
    return addToken(date, appendValue, timeToken);
}

private LocalDate add(LocalDate date, String appendValue, String timeToken) {
    return addToken(date, appendValue, timeToken);
}

/**
 * A null or blank suffix returns text unchanged, so whitespace-only values are never appended.
 */
private String add(String text, String appendValue) {
    if (appendValue == null || StringUtils.isBlank(appendValue)) {
        return text;
    } else {
        return text + appendValue;
    }
}

/**
 * The second operand passes through converter.getDecimal before BigDecimal.add, which returns the
 * exact sum without rounding.
 */
private BigDecimal add(BigDecimal target, BigDecimal appendObjFromCtx) {
    return target.add(converter.getDecimal(appendObjFromCtx));
}

/**
 * An empty result from toTemporalAmount becomes the parse error; LocalDateTime accepts both Period
 * and Duration, so no other catch is needed.
 */
private LocalDateTime addToken(LocalDateTime localDateTime, String text, String timeToken) {
    return toTemporalAmount(text, timeToken)
            .map(localDateTime::plus)
            .orElseThrow(() -> createOblevikRuntimeException(CODE, PARSE_TEMPORAL_AMOUNT_EXCEPTION_MESSAGE));
}

/**
 * LocalDate.plus throws UnsupportedTemporalTypeException for a Duration, so hour, minute or second
 * tokens are reported with the offending token named.
 */
private LocalDate addToken(LocalDate localDate, String text, String timeToken) {
    try {
        return toTemporalAmount(text, timeToken)
                .map(localDate::plus)
                .orElseThrow(() -> createOblevikRuntimeException(CODE, PARSE_TEMPORAL_AMOUNT_EXCEPTION_MESSAGE));
    } catch (UnsupportedTemporalTypeException exception) {
        throw createOblevikRuntimeException(CODE, String.format(DATE_WITHOUT_TIME_MESSAGE, timeToken), exception);
    }
}

/**
 * Guards the one-date path in this order: a third argument must exist, args[1] must pass isValid
 * as a Number, and args[2] as a String. Only the first failure is reported.
 */
private void validateDateArguments(Object[] args) {
    if (args.length < 3) {
        throw createOblevikRuntimeException(
                CODE, "date missing time token argument, please provide one of acceptable tokens " + DateToken.ACCEPTABLE_TOKENS);
    } else if (!isValid(args[1], Number.class)) {
        throw createOblevikRuntimeException(CODE, "the second argument must be a number of time units or a date.");
    } else if (!isValid(args[2], String.class)) {
        throw createOblevikRuntimeException(CODE, "the third argument must be a time token. Acceptable values are " + DateToken.ACCEPTABLE_TOKENS);
    }
}

/**
 * In the two-date path args[1] was a date, so only the presence and type of the token argument are
 * checked.
 */
private void validateTwoDateArguments(Object[] args) {
    if (args.length < 3) {
        throw createOblevikRuntimeException(
                CODE, "date missing time token argument, please provide one of acceptable tokens " + DateToken.ACCEPTABLE_TOKENS);
    } else if (!isValid(args[2], String.class)) {
        throw createOblevikRuntimeException(CODE, "the third argument must be a time token. Acceptable values are " + DateToken.ACCEPTABLE_TOKENS);
    }
}

/**
 * Covers both date holders, so a LocalDate paired with a LocalDateTime also enters the two-date
 * path and then fails its type match.
 */
private static boolean isDate(ValueHolder holder) {
    return holder instanceof LocalDateHolder || holder instanceof LocalDateTimeHolder;
}
}
