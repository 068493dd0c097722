/*
 * Pads strings with a fill character up to a target length, adding it on the right (alignLeft) or
 * on the left (alignRight). Null input and strings already at least len long are returned
 * unchanged and never truncated.
 */
package io.oblevik.runtime.utils;

public abstract class HprString {

    private HprString() {
        throw new UnsupportedOperationException("util class");
    }

    public static String alignLeft(String s, int len) {
        return alignLeft(s, ' ', len);
    }

    public static String alignLeft(String s, char c, int len) {
        if (s == null || s.length() >= len) {
            return s;
        }
        StringBuilder sb = new StringBuilder(len);
        sb.append(s);
        while (sb.length() < len) {
            sb.append(c);
        }
        return sb.toString();
    }


    public static String alignRight(String s, int len) {
        return alignRight(s, ' ', len);
    }

    public static String alignRight(String s, char c, int len) {
        if (s == null || s.length() >= len) {
            return s;
        }
        StringBuilder sb = new StringBuilder(len);
        int sLen = s.length();
        // Adds only enough fill to close the gap, e.g. alignRight("7", '0', 3) gives "007".
        while (sb.length() + sLen < len) {
            sb.append(c);
        }
        return sb.append(s).toString();
    }

}
