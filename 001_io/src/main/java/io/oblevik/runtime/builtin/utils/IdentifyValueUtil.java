/*
 * Classifies a raw value into a typed ValueHolder, and the util functions dispatch on the holder's
 * type. Strings are tried against the converter's decoders in a fixed order and always end with at
 * least a string holder. Boxed numbers, dates and booleans map directly to their holder kinds, and
 * null or any other type yields empty.
 */
package io.oblevik.runtime.builtin.utils;

import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.helper.TypeConverter;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.Optional;

import lombok.experimental.UtilityClass;

import org.joda.time.DateTime;

@UtilityClass
public class IdentifyValueUtil {

    private static final TypeConverter converter = TypeConverter.getInstance();

    public static Optional<ValueHolder> identify(Object obj) {
        if (obj instanceof String text) {
            // The order matters: datetime is tried before date and integer before number, so "42"
            // becomes an integer holder rather than a decimal. Only the datetime check trims the
            // text; the later checks see it as given.
            if (converter.getDatetimeType().canDecode(text.trim())) {
                return Optional.of(converter.toLocalDateTimeHolder(text));
            }
            if (converter.getDateType().canDecode(text)) {
                return Optional.of(converter.toLocalDateHolder(obj));
            }
            if (converter.getIntegerType().canDecode(text)) {
                return Optional.of(converter.toIntegerHolder(obj));
            }
            if (converter.getNumberType().canDecode(text)) {
                return Optional.of(converter.toNumberHolder(obj));
            }
            if (converter.getBooleanType().canDecode(text)) {
                return Optional.of(converter.toBooleanHolder(obj));
            }

            return Optional.of(converter.toStringHolder(obj));
        }

        // All boxed integral types share the integer holder, while BigInteger goes to the number
        // holder.
        if (obj instanceof Integer || obj instanceof Long || obj instanceof Short || obj instanceof Byte) {
            return Optional.of(converter.toIntegerHolder(obj));
        }

        if (obj instanceof BigDecimal decimal) {
            return Optional.of(converter.toNumberHolder(decimal));
        }

        if (obj instanceof BigInteger bigInteger) {
            return Optional.of(converter.toNumberHolder(new BigDecimal(bigInteger)));
        }

        if (obj instanceof Double || obj instanceof Float) {
            double value = ((Number) obj).doubleValue();
            // NaN and infinities have no BigDecimal form, so they are left unidentified.
            if (Double.isNaN(value) || Double.isInfinite(value)) {
                return Optional.empty();
            }

            // Converting via toString keeps the short decimal form, so 0.1 becomes 0.1 and not its
            // binary expansion. A negative scale is raised to zero, for example 1.0E10 parses with
            // scale -9 and becomes 10000000000.
            var decimal = new BigDecimal(obj.toString());
            return Optional.of(converter.toNumberHolder(decimal.setScale(Math.max(0, decimal.scale()))));
        }

        if (obj instanceof LocalDate) {
            return Optional.of(converter.toLocalDateHolder(obj));
        }

        // A Joda DateTime, java.time LocalDateTime and java.util Date are all treated as
        // date-times, while LocalDate keeps its own date holder.
        if (obj instanceof DateTime || obj instanceof LocalDateTime || obj instanceof Date) {
            return Optional.of(converter.toLocalDateTimeHolder(obj));
        }

        if (obj instanceof Boolean bool) {
            return Optional.of(converter.toBooleanHolder(bool));
        }

        return Optional.empty();
    }
}
