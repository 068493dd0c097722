/*
 * Wraps one java.util.Date and exposes it through the date, local date-time and epoch-millisecond
 * getters of ValueHolder. Each getter checks for null instead of throwing.
 */
package io.oblevik.runtime.engine.types.date;

import io.oblevik.runtime.engine.core.type.AbstractValueHolder;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * Base of the holders of a {@link Date} that may be null; a subclass gives the text.
 */
public abstract class AbstractDateHolder extends AbstractValueHolder {

    private final Date value;

    protected AbstractDateHolder(Date value) {
        this.value = value;
    }

    @Override
    public Date getValue() {
        return this.value;
    }

    @Override
    public Date getDate() {
        return this.value;
    }

    @Override
    public Date getDatetime() {
        return this.value;
    }

    @Override
    public LocalDate getLocalDate() {
        // Conversion uses the JVM default time zone, so the same Date can give a different
        // calendar day on another host.
        return this.value != null ? this.value.toInstant().atZone(ZoneId.systemDefault()).toLocalDate() : null;
    }

    @Override
    public LocalDateTime getLocalDateTime() {
        return this.value != null ? this.value.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime() : null;
    }

    @Override
    public Long getLong() {
        return this.value != null ? this.value.getTime() : null;
    }

    @Override
    public long longValue() {
        // A null date reads as 0, the epoch, while getLong gives null.
        return this.value != null ? this.value.getTime() : 0;
    }
}
