/*
 * Parses date strings with a pooled formatter for the given pattern and memoizes the results in
 * one static, size-limited cache that every caller in the JVM shares. Only patterns exactly ten
 * characters long go through the cache. All other patterns are parsed fresh on each call. A parse
 * failure is rethrown as IllegalArgumentException, and nothing is cached for it.
 */
package io.oblevik.runtime.helper.parser;

import io.oblevik.runtime.engine.types.date.SimpleDateFormatPool;

import java.text.ParseException;
import java.util.Date;

public class CachingDateParser {

    private static final LimitCache<String, Date> cache = new LimitCache<>("date-parser");

    /**
     * Set cache size in shared global unclimbing cache.
     * @param maxSize max cache size
     */
    public static void setCacheSize(int maxSize) {
        cache.setMaxSize(maxSize);
    }

    /**
     * Parses date.
     * @param text source text
     * @param pattern date format pattern
     * @return date instance
     * @throws IllegalArgumentException if text has wrong format
     */
    public static Date parse(String text, String pattern) {
        // Cache lookups are keyed by the pattern together with the text.
        return  pattern.length() == 10 ? doParseWithCache(text, pattern) : doParse(text, pattern);
    }

    static LimitCache<String, Date> cache() {
        return cache;
    }

    private static Date doParseWithCache(String text, String pattern) {
        String key = pattern + text;
        Date date = cache.get(key);
        if (date == null) {
            date = doParse(text, pattern);
            cache.put(key, date);
        }

        return date;
    }


    private static Date doParse(String dateStr, String pattern) {
        try {
            return SimpleDateFormatPool.get(pattern).parse(dateStr);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Cannot parse date string [" + dateStr + "]", e);
        }
    }
}
