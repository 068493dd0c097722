/*
 * Maps the localDateTime parameter type to LocalDateTimeHolder values. It handles strings, epoch
 * values and other date representations, and encodes through the holder's default string format.
 * Decoding first tries the inherited guess. If that throws IllegalArgumentException, it tries the
 * ISO and RFC 1123 fallback chain, which throws the same exception when nothing fits.
 */
package io.oblevik.runtime.engine.types.datetime;

import io.oblevik.runtime.engine.annotated.annotations.ParamType;
import io.oblevik.runtime.engine.core.type.Type;
import io.oblevik.runtime.engine.util.EngineUtil;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@ParamType("localDateTime")
public class LocalDateTimeType extends AbstractDateTimeType<LocalDateTime> implements Type<LocalDateTimeHolder> {

    private final LocalDateTimeParserChain parserChain = LocalDateTimeParserChain.build();

    @Override
    public String encode(LocalDateTimeHolder value) {
        return value.getString();
    }

    @Override
    public LocalDateTimeHolder decode(String value) {
        // When hasText rejects the value, the holder wraps null and no parse is attempted.
        LocalDateTime date = EngineUtil.hasText(value) ? tryDecode(value) : null;
        return new LocalDateTimeHolder(date);
    }

    private LocalDateTime tryDecode(String value) {
        try {
            return guess(value);
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException triggers this fallback. NumberFormatException is a
            // subclass of it, so a failed numeric parse inside guess also lands here.
            return parserChain.parse(value);
        }
    }

    @Override
    public LocalDateTimeHolder convert(Object obj) {
        if(obj instanceof LocalDateTime) {
            return new LocalDateTimeHolder((LocalDateTime) obj);
        } else if(obj instanceof LocalDate) {
            // A LocalDate becomes local midnight, with no zone applied.
            return new LocalDateTimeHolder(((LocalDate)obj).atStartOfDay());
        } else if (obj instanceof Date) {
            // Date and Calendar instants are read in the JVM default zone, the same zone parseLong
            // and of use.
            return new LocalDateTimeHolder(convertDateToLocalDateTime((Date)obj));
        } else if (obj instanceof Calendar) {
            Calendar cal = (Calendar) obj;
            return new LocalDateTimeHolder(convertDateToLocalDateTime(cal.getTime()));
        } else if (obj == null) {
            // Reached only after every instanceof test has failed, since instanceof is false for
            // null.
            return new LocalDateTimeHolder(null);
        } else if (obj instanceof String) {
            return decode((String)obj);
        } else {
            throw new IllegalArgumentException("conversion not supported for: " + obj.getClass());
        }
    }

    private LocalDateTime convertDateToLocalDateTime(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
    }

    @Override
    public LocalDateTimeHolder[] newArray(int size) {
        return new LocalDateTimeHolder[size];
    }

    @Override
    protected LocalDateTime parseLong(String input) {
        // TimeZone.getDefault().toZoneId() gives the same default zone as ZoneId.systemDefault in
        // convert, so epoch text and Date inputs agree. For example, 3600000 in a UTC zone gives
        // 01:00 on the epoch day.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(input)), TimeZone.getDefault().toZoneId());
    }

    @Override
    protected LocalDateTime of(long date) {
        // Applies the same epoch-to-local conversion as parseLong to a value that is already
        // numeric.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(date), TimeZone.getDefault().toZoneId());
    }
}
