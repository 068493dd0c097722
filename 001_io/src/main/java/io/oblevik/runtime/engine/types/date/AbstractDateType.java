package io.oblevik.runtime.engine.types.date;

import io.oblevik.runtime.engine.util.EngineUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Base of the date types: text is parsed with the accepted input patterns in order.
 *
 * @param <T> the Java type of the date
 */
public abstract class AbstractDateType<T> {

    private static final String DEFAULT_OUTPUT_PATTERN = "yyyy-MM-dd";

    private static final String[] INPUT_PATTERNS = {DEFAULT_OUTPUT_PATTERN};

    public static String getDefaultOutputPattern() {
        return DEFAULT_OUTPUT_PATTERN;
    }

    /**
     * @throws IllegalArgumentException when the text does not fit the pattern
     */
    protected abstract T parse(String text, String pattern);

    /**
     * @return the date of the first input pattern that fits the trimmed text
     * @throws IllegalArgumentException when none fits
     */
    protected T guess(String text) {
        String trimmed = text.trim();
        IllegalArgumentException failure = null;
        for (String pattern : INPUT_PATTERNS) {
            try {
                return parse(trimmed, pattern);
            } catch (IllegalArgumentException e) {
                failure = e;
            }
        }
        throw new IllegalArgumentException("Cannot parse date string [" + text + "]", failure);
    }

    /**
     * Digits alone are never taken for a date, so a number is not identified as one.
     */
    public boolean canDecode(String text) {
        if (!EngineUtil.hasText(text) || StringUtils.isNumeric(text.trim())) {
            return false;
        }
        try {
            guess(text);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
