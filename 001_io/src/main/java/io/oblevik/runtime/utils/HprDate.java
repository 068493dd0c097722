package io.oblevik.runtime.utils;

import io.oblevik.runtime.engine.types.date.SimpleDateFormatPool;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date formatting and parsing helpers with pooled, per-thread formatters.
 */
public abstract class HprDate {

    public static final String DATE_PATTERN = "yyyy-MM-dd";
    public static final String TIMESTAMP_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    private HprDate() {
        throw new UnsupportedOperationException("util class");
    }

    public static SimpleDateFormat getSimpleDateFormat(String pattern) {
        return SimpleDateFormatPool.get(pattern);
    }

    /**
     * Formats the date as yyyy-MM-dd; null gives null.
     */
    public static String format(Date date) {
        return format(date, DATE_PATTERN);
    }

    public static String format(Date date, String pattern) {
        return date != null ? getSimpleDateFormat(pattern).format(date) : null;
    }

    /**
     * Formats the date as yyyy-MM-dd HH:mm:ss.SSS; null gives null.
     */
    public static String formatTimestamp(Date date) {
        return format(date, TIMESTAMP_PATTERN);
    }

    public static String formatTimestamp(long timestamp) {
        return formatTimestamp(new Date(timestamp));
    }

    /**
     * Parses a date whose pattern is guessed from the text: year first (yyyy-MM-dd) or last
     * (dd-MM-yyyy), any one separator (or none: yyyyMMdd), optionally followed by a time of
     * HH:mm, HH:mm:ss or HH:mm:ss.SSS. Blank text gives null.
     *
     * @throws IllegalArgumentException if the text does not fit the guessed pattern
     */
    public static Date guess(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        String str = text.trim();
        String pattern = guessPattern(str);
        try {
            return getSimpleDateFormat(pattern).parse(str);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Cannot parse date String [" + text + "] as " + pattern, e);
        }
    }

    private static String guessPattern(String str) {
        int space = str.indexOf(' ');
        String date = space < 0 ? str : str.substring(0, space);
        String time = space < 0 ? "" : str.substring(space).trim();

        int sepIndex = 0;
        while (sepIndex < date.length() && Character.isDigit(date.charAt(sepIndex))) {
            sepIndex++;
        }
        String pattern;
        if (sepIndex == date.length()) {
            pattern = "yyyyMMdd";
        } else {
            char sep = date.charAt(sepIndex);
            pattern = sepIndex == 4 ? "yyyy" + sep + "MM" + sep + "dd" : "dd" + sep + "MM" + sep + "yyyy";
        }

        if (time.length() > 8) {
            pattern += " HH:mm:ss.SSS";
        } else if (time.length() > 5) {
            pattern += " HH:mm:ss";
        } else if (!time.isEmpty()) {
            pattern += " HH:mm";
        }
        return pattern;
    }

}
