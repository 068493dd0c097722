/*
 * Turns text into a BigDecimal after whitespace trimming and replacing commas with dots, so "12,5"
 * becomes 12.5. Each result is cached in a static size-limited cache keyed by the raw text.
 */
package io.oblevik.runtime.helper.parser;

import io.oblevik.runtime.engine.util.EngineUtil;

import java.math.BigDecimal;

public class CachingNumberParser {

    private static final LimitCache<String, BigDecimal> cache = new LimitCache<>("number-parser");

    /**
     * Set cache size in shared global unclimbing cache.
     * @param maxSize max cache size
     */
    public static void setCacheSize(int maxSize) {
        cache.setMaxSize(maxSize);
    }

    /**
     * Parses text as number.
     * @param text source text
     * @throws NumberFormatException if text has wrong format
     * @return big decimal
     */
    public static BigDecimal parse(String text) {
        BigDecimal value = cache.get(text);
        if (value == null) {
            value = doParse(text);
            cache.put(text, value);
        }

        return value;
    }

    /**
     * Being public and uncached, this bypasses the cache and never fills it; malformed input
     * throws NumberFormatException from the BigDecimal constructor.
     */
    public static BigDecimal doParse(String text) {
        return new BigDecimal(EngineUtil.trimAllWhitespace(text).replace(',', '.'));

    }
}
