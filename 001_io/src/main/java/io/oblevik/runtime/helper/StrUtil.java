package io.oblevik.runtime.helper;

import org.apache.commons.lang3.StringUtils;

/**
 * Small string helpers.
 */
public final class StrUtil {

    private StrUtil() {
        throw new UnsupportedOperationException("util class");
    }

    public static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    public static boolean isBlank(CharSequence cs) {
        return StringUtils.isBlank(cs);
    }

    /**
     * @return true if the text is a number that {@link Integer#parseInt(String)} accepts
     */
    public static boolean isInteger(String s) {
        if (isEmpty(s)) {
            return false;
        }
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static String repeat(char c, int count) {
        return count > 0 ? String.valueOf(c).repeat(count) : "";
    }

    /**
     * Cuts the text to at most maxlen characters; null stays null.
     */
    public static String trunc(String s, int maxlen) {
        if (s == null || s.length() <= maxlen) {
            return s;
        }
        return s.substring(0, Math.max(maxlen, 0));
    }

    /**
     * Replaces every run of whitespace with one space and trims the ends; null stays null.
     */
    public static String compactSpaces(String s) {
        if (s == null) {
            return null;
        }
        return s.trim().replaceAll("\\s+", " ");
    }

}
