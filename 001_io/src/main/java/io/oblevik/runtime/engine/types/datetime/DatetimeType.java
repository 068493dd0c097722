/*
 * Maps the datetime parameter type to DatetimeHolder values that wrap java.util.Date. Strings go
 * through the inherited guess, and parseLong and of override the parent's hooks for
 * epoch-millisecond input. Other representations are converted by convert, and encode uses the
 * holder's default string format.
 */
package io.oblevik.runtime.engine.types.datetime;

import io.oblevik.runtime.engine.annotated.annotations.ParamType;
import io.oblevik.runtime.engine.core.type.Type;
import io.oblevik.runtime.engine.util.EngineUtil;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

@ParamType("datetime")
public class DatetimeType extends AbstractDateTimeType<Date> implements Type<DatetimeHolder> {

    @Override
    public String encode(DatetimeHolder value) {
        return value.getString();
    }

    @Override
    public DatetimeHolder decode(String value) {
        // When hasText rejects the value, the holder wraps null rather than trying to parse it.
        Date date = EngineUtil.hasText(value) ? guess(value) : null;
        return new DatetimeHolder(date);
    }

    @Override
    public DatetimeHolder convert(Object obj) {
        if(obj instanceof Date) {
            return new DatetimeHolder((Date) obj);
        } else if (obj instanceof LocalDateTime) {
            // The LocalDateTime is placed in the JVM default zone. A local time that falls in a
            // daylight-saving gap is moved forward by atZone.
            return new DatetimeHolder(Date.from(((LocalDateTime)obj).atZone(ZoneId.systemDefault()).toInstant()));
        } else if (obj instanceof LocalDate) {
            // A LocalDate becomes its start of day in the JVM default zone.
            return new DatetimeHolder(Date.from(((LocalDate)obj).atStartOfDay(ZoneId.systemDefault()).toInstant()));
        }else if (obj instanceof Calendar) {
            Calendar cal = (Calendar) obj;
            return new DatetimeHolder(cal.getTime());
        } else if (obj == null) {
            return new DatetimeHolder(null);
        } else if (obj instanceof String) {
            return decode((String)obj);
        } else {
            throw new IllegalArgumentException("conversion not supported for: " + obj.getClass());
        }
    }

    @Override
    public DatetimeHolder[] newArray(int size) {
        return new DatetimeHolder[size];
    }

    @Override
    protected Date parseLong(String input) {
        // Long.parseLong throws NumberFormatException for non-numeric or out-of-range text. The
        // number counts milliseconds since the epoch, so 86400000 is one day after it.
        return new Date(Long.parseLong(input));
    }

    @Override
    protected Date of(long date) {
        return new Date(date);
    }
}
