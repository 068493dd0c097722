/*
 * Holds a possibly null LocalDateTime and exposes it as a LocalDateTime, LocalDate, Date, epoch
 * milliseconds or formatted string. Conversions to an instant place the value in the JVM default
 * zone. Every accessor returns null for a null value, except longValue, which returns 0.
 */
package io.oblevik.runtime.engine.types.datetime;

import io.oblevik.runtime.engine.core.type.AbstractValueHolder;
import io.oblevik.runtime.engine.types.date.DateTimeFormatterPool;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class LocalDateTimeHolder extends AbstractValueHolder {

    private final LocalDateTime localDateTime;

    @Override
    public LocalDateTime getValue() {
        return this.localDateTime;
    }

    @Override
    public LocalDateTime getLocalDateTime() {
        return this.localDateTime;
    }

    @Override
    public LocalDate getLocalDate() {
        return this.localDateTime != null ? this.localDateTime.toLocalDate() : null;
    }

    @Override
    public Date getDate() {
        // getDate and getDatetime yield the same instant.
        return this.localDateTime != null ? Date.from(this.localDateTime.atZone(ZoneId.systemDefault()).toInstant()) : null;
    }

    @Override
    public Date getDatetime() {
        return this.localDateTime != null ? Date.from(this.localDateTime.atZone(ZoneId.systemDefault()).toInstant()) : null;
    }

    @Override
    public Long getLong() {
        // ZonedDateTime.of picks the earlier offset for a time in an autumn overlap, and moves a
        // time in a spring gap forward by the gap length.
        return this.localDateTime != null ? ZonedDateTime.of(this.localDateTime, ZoneId.systemDefault()).toInstant().toEpochMilli() : null;
    }

    @Override
    public long longValue() {
        return this.localDateTime != null ? ZonedDateTime.of(this.localDateTime, ZoneId.systemDefault()).toInstant().toEpochMilli() : 0;
    }

    @Override
    public String getString() {
        // Formats with LocalDateTimeType's default output pattern, using the per-thread formatter
        // cache.
        return getString(LocalDateTimeType.getDefaultOutputPattern());
    }

    public String getString(String pattern) {
        // A pattern with only date or time fields formats fine, but a pattern with a zone field
        // throws DateTimeException, since a LocalDateTime carries no zone.
        return this.localDateTime != null ? DateTimeFormatterPool.ofPattern(pattern).format(this.localDateTime) : null;
    }
}
