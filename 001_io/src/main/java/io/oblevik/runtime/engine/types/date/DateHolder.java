package io.oblevik.runtime.engine.types.date;

import io.oblevik.runtime.engine.core.type.AbstractValueHolder;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * Holds a date that may be null; its text is the default date pattern, without the time.
 */
public class DateHolder extends AbstractValueHolder {

    private final Date value;

    public DateHolder(Date value) {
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
        return this.value != null ? this.value.getTime() : 0;
    }

    @Override
    public String getString() {
        return this.value != null ? SimpleDateFormatPool.get(AbstractDateType.getDefaultOutputPattern()).format(this.value) : null;
    }
}
