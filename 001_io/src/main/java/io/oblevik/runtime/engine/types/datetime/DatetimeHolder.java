package io.oblevik.runtime.engine.types.datetime;

import io.oblevik.runtime.engine.types.date.AbstractDateHolder;
import io.oblevik.runtime.engine.types.date.SimpleDateFormatPool;

import java.util.Date;

/**
 * Holds a date with time that may be null; its text is the default date-time pattern.
 */
public class DatetimeHolder extends AbstractDateHolder {

    public DatetimeHolder(Date value) {
        super(value);
    }

    @Override
    public String getString() {
        Date value = getValue();
        return value != null ? SimpleDateFormatPool.get(AbstractDateTimeType.getDefaultOutputPattern()).format(value) : null;
    }
}
