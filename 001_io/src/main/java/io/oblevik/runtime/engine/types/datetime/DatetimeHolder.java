package io.oblevik.runtime.engine.types.datetime;

import io.oblevik.runtime.engine.core.type.AbstractValueHolder;
import io.oblevik.runtime.engine.types.date.SimpleDateFormatPool;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * Holds a date with time that may be null; its text is the default date-time pattern.
 */
public class DatetimeHolder extends AbstractValueHolder {

    private final Date value;

    public DatetimeHolder(Date value) {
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
        return this.value != null ? SimpleDateFormatPool.get(AbstractDateTimeType.getDefaultOutputPattern()).format(this.value) : null;
    }
}
