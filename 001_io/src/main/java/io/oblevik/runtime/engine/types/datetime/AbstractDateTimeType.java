package io.oblevik.runtime.engine.types.datetime;

import io.oblevik.runtime.engine.types.date.SimpleDateFormatPool;
import io.oblevik.runtime.engine.util.EngineUtil;

import java.text.ParsePosition;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Base of the date-time types: digits are epoch milliseconds, other text is parsed with the accepted
 * patterns, each of which must take the whole text.
 *
 * @param <T> the Java type of the date-time
 */
public abstract class AbstractDateTimeType<T> {

    private static final String DEFAULT_OUTPUT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private static final String[] TIME_PATTERNS = {DEFAULT_OUTPUT_PATTERN, "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm"};

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    public static String getDefaultOutputPattern() {
        return DEFAULT_OUTPUT_PATTERN;
    }

    /**
     * @param text digits of epoch milliseconds
     */
    protected abstract T parseLong(String text);

    protected abstract T of(long millis);

    /**
     * Reads digits as epoch milliseconds; otherwise the patterns with a time, then the date alone
     * (midnight).
     *
     * @throws IllegalArgumentException when nothing fits
     */
    protected T guess(String text) {
        String trimmed = text.trim();
        if (StringUtils.isNumeric(trimmed)) {
            return parseLong(trimmed);
        }
        Date date = parseWithTime(trimmed);
        if (date == null) {
            date = parseWhole(trimmed, DATE_PATTERN);
        }
        if (date == null) {
            throw new IllegalArgumentException("Cannot parse date string [" + text + "]");
        }
        return of(date.getTime());
    }

    /**
     * Only text with a time of day is identified as a date-time: digits and a date alone are not.
     */
    public boolean canDecode(String text) {
        return EngineUtil.hasText(text) && parseWithTime(text.trim()) != null;
    }

    private static Date parseWithTime(String text) {
        for (String pattern : TIME_PATTERNS) {
            Date date = parseWhole(text, pattern);
            if (date != null) {
                return date;
            }
        }
        return null;
    }

    private static Date parseWhole(String text, String pattern) {
        ParsePosition position = new ParsePosition(0);
        Date date = SimpleDateFormatPool.get(pattern).parse(text, position);
        return position.getIndex() == text.length() ? date : null;
    }
}
