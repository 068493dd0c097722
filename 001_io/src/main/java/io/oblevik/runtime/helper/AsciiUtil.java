package io.oblevik.runtime.helper;

/**
 * Case helpers that change only the ASCII letters A-Z, independent of the default locale.
 */
public final class AsciiUtil {

    private AsciiUtil() {
        throw new UnsupportedOperationException("util class");
    }

    /**
     * @return the text with A-Z turned to a-z; null stays null
     */
    public static String lowercase(String s) {
        if (s == null) {
            return null;
        }
        for (int i = 0; i < s.length(); i++) {
            if (isUpper(s.charAt(i))) {
                char[] chars = s.toCharArray();
                for (int j = i; j < chars.length; j++) {
                    chars[j] = lower(chars[j]);
                }
                return new String(chars);
            }
        }
        return s;
    }

    /**
     * @return true if both texts are null, or equal when A-Z and a-z count as the same
     */
    public static boolean equalsIgnoreCase(String a, String b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a.length() != b.length()) {
            return false;
        }
        for (int i = 0; i < a.length(); i++) {
            if (lower(a.charAt(i)) != lower(b.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isUpper(char c) {
        return c >= 'A' && c <= 'Z';
    }

    private static char lower(char c) {
        return isUpper(c) ? (char) (c + ('a' - 'A')) : c;
    }

}
