package io.oblevik.runtime.engine.types.date;

import java.util.Date;

/**
 * Holds a date that may be null; its text is the default date pattern, without the time.
 */
public class DateHolder extends AbstractDateHolder {

    public DateHolder(Date value) {
        super(value);
    }

    @Override
    public String getString() {
        Date value = getValue();
        return value != null ? SimpleDateFormatPool.get(AbstractDateType.getDefaultOutputPattern()).format(value) : null;
    }
}
