/*
 * Turns text and Java date objects into DateHolder values. decode hands non-blank text to the
 * inherited guess, which tries each input pattern through parse, and convert maps date-like
 * objects onto the same holder. encode goes back through the holder's text.
 */
package io.oblevik.runtime.engine.types.date;

import io.oblevik.runtime.engine.annotated.annotations.ParamType;
import io.oblevik.runtime.engine.core.type.Type;
import io.oblevik.runtime.engine.util.EngineUtil;
import io.oblevik.runtime.helper.parser.CachingDateParser;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

@ParamType("date")
public class DateType extends AbstractDateType<Date> implements Type<DateHolder> {

    @Override
    public String encode(DateHolder holder) {
        return holder.getString();
    }

    @Override
    public DateHolder decode(String text) {
        // Blank or null text gives a holder with a null date.
        return new DateHolder(EngineUtil.hasText(text) ? guess(text) : null);
    }

    @Override
    public DateHolder convert(Object obj) {
        if (obj instanceof Date) {
            return new DateHolder((Date) obj);
        } else if (obj instanceof LocalDate) {
            // Midnight at the start of that day in the JVM default zone.
            return new DateHolder(Date.from(((LocalDate) obj).atStartOfDay(ZoneId.systemDefault()).toInstant()));
        } else if (obj instanceof LocalDateTime) {
            return new DateHolder(Date.from(((LocalDateTime) obj).atZone(ZoneId.systemDefault()).toInstant()));
        } else if (obj instanceof Calendar) {
            return new DateHolder(((Calendar) obj).getTime());
        } else if (obj == null) {
            return new DateHolder(null);
        } else if (obj instanceof String) {
            // Strings go through the same pattern parsing as decode, so unparseable text throws
            // IllegalArgumentException.
            return decode((String) obj);
        } else {
            throw new IllegalArgumentException("conversion not supported for: " + obj.getClass());
        }
    }

    @Override
    public DateHolder[] newArray(int size) {
        return new DateHolder[size];
    }

    @Override
    protected Date parse(String text, String pattern) {
        // guess passes the trimmed text and moves to the next pattern only when this throws
        // IllegalArgumentException; other exceptions escape.
        return CachingDateParser.parse(text, pattern);
    }
}
