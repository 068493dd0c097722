/*
 * Formats a context value, or each element of a context collection, according to a single format
 * argument. call rejects a missing or blank format and more than two arguments. format then
 * dispatches on the holder type identified for the value: numbers go through DecimalFormat, text
 * through a TextFormat keyword, and dates and date-times through DateTimeFormatter patterns. A
 * null context value yields null, and a value or element that identify cannot classify yields null
 * in its place.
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
import java.text.DecimalFormat;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class FormatUtilFunction extends UtilFunction implements ContextualUtilFunction {

    public static final String CODE = "format";
    public static final UtilFunction INSTANCE = new FormatUtilFunction();

    @Override
    public Object call(OblevikContext ctx, Object[] args) {

        Object object;

        var path = getContextPath(converter, args);

        object = ctx.get(path);

        // A missing value returns null before the format argument is checked, so an absent path
        // never fails on a bad format.
        if (object == null) {
            return null;
        }

        if (args.length < 2 || StringUtils.isBlank(converter.getString(args[1]))) {
            throw createOblevikRuntimeException(CODE, "missing format argument");
        }

        // Extra arguments are rejected rather than ignored; as the message states, a format
        // containing a comma would arrive split into more arguments.
        if (args.length > 2) {
            throw createOblevikRuntimeException(CODE, "expects exactly two arguments (path, format), "
                    + "got " + args.length + "; if the format contains a comma use ';' as the argument separator");
        }

        return format(args, object);
    }

    private Object format(Object[] args, Object targetObject) {

        // Collections are formatted element by element into a list in the same order.
        if (targetObject instanceof Collection list) {
            return formatList(args, list);
        }
        return IdentifyValueUtil.identify(targetObject)
                .map(targetObjectHolder -> format(args, targetObject, targetObjectHolder))
                .orElse(null);
    }

    private Object format(Object[] args, Object targetObject, ValueHolder targetObjectHolder) {
        if (targetObjectHolder instanceof NumberHolder numberHolder) {
            return formatNumber(args, numberHolder.getValue());
        } else if (targetObjectHolder instanceof IntegerHolder integerHolder) {
            return formatNumber(args, integerHolder.getValue());
        } else if (targetObjectHolder instanceof StringHolder stringHolder) {
            return formatText(args, stringHolder.getValue());
        } else if (targetObjectHolder instanceof LocalDateHolder localDateHolder) {
            return formatLocalDate(args, localDateHolder.getValue());
        } else if (targetObjectHolder instanceof LocalDateTimeHolder localDateTimeHolder) {
            return formatLocalDateTime(args, localDateTimeHolder.getValue());
        }
        throw createOblevikRuntimeException(CODE, "Unsupported element type for formatting: "+targetObject.getClass().getSimpleName());
    }

    private List formatList(Object[] args, Collection<Object> list) {
        // Stream.toList keeps null entries, so elements that identify cannot classify stay as
        // nulls at their positions.
        return list.stream()
                .map(IdentifyValueUtil::identify)
                .map(optional -> optional.map(valueHolder -> formatElement(valueHolder, args)).orElse(null))
                .toList();
    }

    /**
     * Mirrors the single-value dispatch, but an error names the holder class instead of the raw
     * element class.
     */
    private Object formatElement(ValueHolder element, Object[] args) {
        if (element instanceof NumberHolder numberHolder) {
            return formatNumber(args, numberHolder.getValue());
        } else if (element instanceof IntegerHolder integerHolder) {
            return formatNumber(args, integerHolder.getValue());
        } else if (element instanceof StringHolder stringHolder) {
            return formatText(args, stringHolder.getValue());
        } else if (element instanceof LocalDateHolder localDateHolder) {
            return formatLocalDate(args, localDateHolder.getValue());
        } else if (element instanceof LocalDateTimeHolder localDateTimeHolder) {
            return formatLocalDateTime(args, localDateTimeHolder.getValue());
        }
        throw createOblevikRuntimeException(CODE, "Unsupported element type for formatting: "+element.getClass().getSimpleName());
    }

    private String formatText(Object[] args, String text) {
        String format = converter.getString(args[1]);
        // The switch lists every TextFormat constant, as a switch expression without default
        // requires.
        TextFormat textFormat = TextFormat.fromString(format);
        return switch (textFormat) {
            case LOWER -> text.toLowerCase();
            case UPPER -> text.toUpperCase();
            // Upper-cases only the first character and leaves the rest as it is.
            case CAPITALIZE -> StringUtils.capitalize(text);
            case REVERSE -> new StringBuilder(text).reverse().toString();
        };
    }

    private String formatNumber(Object[] args, Object object) {
        // With a format of 2, the value 3.14159 is formatted with "0.00" to give "3.14";
        // DecimalFormat rounds half-even and uses the default locale's symbols.
        String format = handleDecimalFormat(args);
        BigDecimal decimal = converter.getDecimal(object);
        try {
            // An invalid pattern makes DecimalFormat throw IllegalArgumentException, which becomes
            // an invalid-format error.
            return new DecimalFormat(format).format(decimal);
        } catch (IllegalArgumentException exception) {
            throw createInvalidFormatException(format, exception);
        }
    }

    // A numeric format argument is taken as the number of decimal places
    private String handleDecimalFormat(Object[] args) {
        Object formatArgument = args[1];
        try {
            BigDecimal decimalFormatArg = converter.getDecimal(formatArgument);
            String format;
            // A numeric argument becomes a pattern with that many decimals: 2 gives "0.00", 0
            // gives "0", and 2.7 is truncated to 2 by intValue; when getDecimal returns null, the
            // argument text is used as the pattern.
            if(decimalFormatArg != null) {
                int decimalPrecision = decimalFormatArg.intValue();
                format = decimalPrecision == 0 ? "0" : "0." + "0".repeat(decimalPrecision);
            } else {
                format = converter.getString(formatArgument);
            }
            return format;
        } catch (NumberFormatException exception) {
            throw createOblevikRuntimeException(CODE,"Invalid decimal format: " + formatArgument, exception);
        }
    }

    private String formatLocalDate(Object[] args, Object object) {
        String format = converter.getString(args[1]);
        LocalDate localDate = converter.getLocalDate(object);
        try {
            // ofPattern throws IllegalArgumentException for a bad pattern, and format throws
            // DateTimeException when the pattern needs a field the date lacks, such as hours; both
            // become an invalid-format error.
            return localDate.format(DateTimeFormatter.ofPattern(format));
        } catch (DateTimeException | IllegalArgumentException exception) {
            throw createInvalidFormatException(format, exception);
        }
    }

    private String formatLocalDateTime(Object[] args, Object object) {
        String format = converter.getString(args[1]);
        LocalDateTime localDateTime = converter.getLocalDateTime(object);
        try {
            // Same error handling as for a date, with the full date-time fields available to the
            // pattern.
            return localDateTime.format(DateTimeFormatter.ofPattern(format));
        } catch (DateTimeException | IllegalArgumentException exception) {
            throw createInvalidFormatException(format, exception);
        }
    }

    private OblevikRuntimeException createInvalidFormatException(String format, RuntimeException exception) {
        // Keeps the underlying exception as the cause and adds its message to the text.
        return createOblevikRuntimeException(CODE, "Invalid format: " + format + " (" + exception.getMessage() + ")", exception);
    }
}
