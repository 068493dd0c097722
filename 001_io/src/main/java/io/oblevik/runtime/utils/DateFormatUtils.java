package io.oblevik.runtime.utils;

import io.oblevik.runtime.engine.types.date.SimpleDateFormatPool;

import jakarta.validation.constraints.NotNull;

import java.util.Date;

public class DateFormatUtils {

    private DateFormatUtils() {
        throw new UnsupportedOperationException();
    }

    /**
     * Formats the date as yyyy-MM-dd HH:mm:ss.SSS using the SimpleDateFormat pool.
     *
     * @param date datetime value
     * @return formatted datetime
     */
    public static String formatDateTimeWithMillis(@NotNull Date date) {
        // The formatter comes from a pool keyed by pattern, so no SimpleDateFormat instance is
        // shared between threads.
        return SimpleDateFormatPool.get(HprDate.TIMESTAMP_PATTERN).format(date);
    }

}
