/*
 * Maps the localDate parameter type to LocalDateHolder values. It decodes text, converts other
 * date representations and encodes through the holder's default string format. Text is parsed by
 * the inherited guess, and the parse override here tries the given pattern first and then the ISO
 * fallback chain.
 */
package io.oblevik.runtime.engine.types.date;

import io.oblevik.runtime.engine.annotated.annotations.ParamType;
import io.oblevik.runtime.engine.core.type.Type;
import io.oblevik.runtime.engine.util.EngineUtil;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.Date;

@ParamType("localDate")
public class LocalDateType extends AbstractDateType<LocalDate> implements Type<LocalDateHolder> {

    private final LocalDateParserChain parserChain = LocalDateParserChain.build();

    @Override
    public String encode(LocalDateHolder value) {
        // A holder with a null date encodes to null, because its getString returns null.
        return value.getString();
    }

    @Override
    public LocalDateHolder decode(String value) {
        // When hasText rejects the value, the holder wraps null instead of attempting a parse.
        LocalDate localDate = EngineUtil.hasText(value) ? guess(value) : null;
        return new LocalDateHolder(localDate);
    }

    @Override
    public LocalDateHolder convert(Object obj) {
        // instanceof is false for null, so a null argument skips these branches and reaches the
        // empty-holder case instead of the exception.
        if(obj instanceof LocalDate) {
            return new LocalDateHolder((LocalDate) obj);
        } else if (obj instanceof LocalDateTime) {
            return new LocalDateHolder(((LocalDateTime)obj).toLocalDate());
        } else if (obj instanceof Date) {
            // Date and Calendar are read as instants in the JVM default zone, so the resulting day
            // can differ from the UTC day.
            return new LocalDateHolder(convertDateToLocalDate((Date) obj));
        } else if (obj instanceof Calendar) {
            Calendar cal = (Calendar) obj;
            return new LocalDateHolder(convertDateToLocalDate(cal.getTime()));
        } else if (obj == null) {
            return new LocalDateHolder(null);
        } else if (obj instanceof String) {
            return decode((String)obj);
        } else {
            throw new IllegalArgumentException("conversion not supported for: " + obj.getClass());
        }
    }

    private LocalDate convertDateToLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    @Override
    public LocalDateHolder[] newArray(int size) {
        return new LocalDateHolder[size];
    }

    @Override
    protected LocalDate parse(String dateStr, String pattern) {
        try {
            return LocalDate.parse(dateStr, DateTimeFormatterPool.ofPattern(pattern));
        } catch (DateTimeParseException e) {
            // Any failure with the requested pattern falls back to the ISO chain, whose last link
            // throws IllegalArgumentException if no format fits.
            return parserChain.parse(dateStr);
        }
    }
}
