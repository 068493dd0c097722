/*
 * Holds a possibly null LocalDate and exposes it as a LocalDate, LocalDateTime, Date, epoch
 * milliseconds or formatted string. Every conversion to an instant uses the start of the day in
 * the JVM default zone. Every accessor returns null for a null date, except longValue, which
 * returns 0.
 */
package io.oblevik.runtime.engine.types.date;

import io.oblevik.runtime.engine.core.type.AbstractValueHolder;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class LocalDateHolder extends AbstractValueHolder {

    private final LocalDate localDate;

    @Override
    public LocalDate getValue() {
        return this.localDate;
    }

    @Override
    public Date getDate() {
        // In a zone at UTC+1, local midnight is 23:00 UTC on the previous day, so the Date's UTC
        // day can differ from the held date.
        return this.localDate != null ? Date.from(this.localDate.atStartOfDay(ZoneId.systemDefault()).toInstant()) : null;
    }

    @Override
    public Date getDatetime() {
        return this.localDate != null ? Date.from(this.localDate.atStartOfDay(ZoneId.systemDefault()).toInstant()) : null;
    }

    @Override
    public LocalDate getLocalDate() {
        return this.localDate;
    }

    @Override
    public LocalDateTime getLocalDateTime() {
        // No zone is involved here, so the result is plain local midnight even where a zone skips
        // that hour.
        return this.localDate == null ? null : this.localDate.atStartOfDay();
    }

    @Override
    public Long getLong() {
        return this.localDate != null ? this.localDate.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() : null;
    }

    @Override
    public long longValue() {
        return this.localDate != null ? this.localDate.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() : 0;
    }

    @Override
    public String getString() {
        // Formats with LocalDateType's default output pattern, using the per-thread formatter
        // cache.
        return getString(LocalDateType.getDefaultOutputPattern());
    }

    public String getString(String pattern) {
        return this.localDate != null ? DateTimeFormatterPool.ofPattern(pattern).format(this.localDate) : null;
    }
}
