package io.oblevik.runtime.engine.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Text helpers of the engine.
 */
public final class EngineUtil {

    private static final String[] EMPTY = new String[0];

    private EngineUtil() {
    }

    /**
     * @return true when the text has at least one non-whitespace character
     */
    public static boolean hasText(String text) {
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                if (!Character.isWhitespace(text.charAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Splits at every separator and keeps empty tokens, a trailing one included: "a,,b," gives
     * ["a", "", "b", ""]. Null or empty text gives an empty array. Tokens are not trimmed.
     */
    public static String[] split(String text, char separator) {
        return split(text, separator, 0);
    }

    /**
     * Like {@link #split(String, char)} with at most {@code max} tokens (0 for no limit); the last
     * token keeps the rest of the text.
     */
    public static String[] split(String text, char separator, int max) {
        if (text == null || text.isEmpty()) {
            return EMPTY;
        }
        List<String> tokens = new ArrayList<>();
        int start = 0;
        int pos;
        while ((max <= 0 || tokens.size() < max - 1) && (pos = text.indexOf(separator, start)) >= 0) {
            tokens.add(text.substring(start, pos));
            start = pos + 1;
        }
        tokens.add(text.substring(start));
        return tokens.toArray(EMPTY);
    }

    /**
     * Splits at the first separator only, giving at most 2 tokens.
     */
    public static String[] split2(String text, char separator) {
        return split(text, separator, 2);
    }

    /**
     * @return the text without any whitespace character; null for null
     */
    public static String trimAllWhitespace(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isWhitespace(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
