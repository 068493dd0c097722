/*
 * Collects static string helpers that either delegate to another helper class or are written
 * inline with null checks. It exposes them both as statics and through the single INSTANCE object.
 * Because the class extends StringUtils, the inherited static methods are reachable through the
 * same name alongside the ones declared here. The filter and reject methods share one pattern: a
 * first scan looks for a character that would be dropped, and only when one is found does a second
 * pass build a new string.
 */
package io.oblevik.runtime.rhino;

import io.oblevik.runtime.engine.annotated.annotations.FetchSuggestion;
import io.oblevik.runtime.engine.util.EngineUtil;
import io.oblevik.runtime.engine.util.Printer;
import io.oblevik.runtime.helper.StrUtil;
import io.oblevik.runtime.utils.HprString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.helpers.MessageFormatter;

public class RhinoStr extends StringUtils { //NOSONAR

    /**
     * Sole instance; the private constructor keeps callers from creating others, so code that
     * needs an object rather than a class reference uses this one.
     */
    public static final RhinoStr INSTANCE = new RhinoStr();

    private RhinoStr() {
        // private constructor
    }

    @FetchSuggestion("suggester.str.compactSpaces")
    public static String compactSpaces(String s) {
        return StrUtil.compactSpaces(s);
    }

    @FetchSuggestion("suggester.str.filterDigits")
    public static String filterDigits(String s) {
        // Keeps only the characters '0' through '9', so "a1b2" becomes "12".
        return filterChars(s, '0', '9');
    }

    @FetchSuggestion("suggester.str.filterChars_str_char_char")
    public static String filterChars(String s, char lower, char upper) {
        // Null input gives null; both bounds are inclusive, and if lower is above upper no
        // character passes.
        if (s == null) {
            return null;
        }
        int len = s.length();
        int i;
        char c;
        // Stops at the first character outside lower..upper; if the loop reaches the end, s itself
        // is returned with no copy.
        for (i = 0; i < len; i++) {
            c = s.charAt(i);
            if (c >= lower && c <= upper) {
                ; // NOSONAR
            } else {
                break;
            }
        }
        if (i == len) {
            return s;
        }
        // At least one character is dropped on this path, so the result has at most len - 1
        // characters and the builder never has to grow.
        StringBuilder sb = new StringBuilder(len - 1);
        for (i = 0; i < len; i++) {
            char c1 = s.charAt(i);
            if (c1 >= lower && c1 <= upper) {
                sb.append(c1);
            }
        }
        return sb.toString();
    }

    @FetchSuggestion("suggester.str.filterChars_str_str")
    public static String filterChars(String s, String allowed) {
        // A null allowed set gives null here, whereas rejectChars returns s for a null rejected
        // set.
        if (s == null || allowed == null) {
            return null;
        }
        int len = s.length();
        int i;
        for (i = 0; i < len; i++) {
            // Membership is tested per character with indexOf, so "aab" with allowed "a" ends as
            // "aa".
            if (allowed.indexOf(s.charAt(i)) >= 0) {
                ; // NOSONAR
            } else {
                break;
            }
        }
        if (i == len) {
            return s;
        }
        StringBuilder sb = new StringBuilder(len - 1);
        for (i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (allowed.indexOf(c) >= 0) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    @FetchSuggestion("suggester.str.rejectChars")
    public static String rejectChars(String s, String rejected) {
        // A null string or a null rejected set both return s unchanged.
        if (s == null || rejected == null) {
            return s;
        }
        int len = s.length();
        int i;
        // Stops at the first rejected character; with none found, s is returned as is.
        for (i = 0; i < len; i++) {
            if (rejected.indexOf(s.charAt(i)) >= 0) {
                break; // NOSONAR
            }
        }
        if (i == len) {
            return s;
        }
        // Keeps every character not in rejected, so "a-b-c" with "-" gives "abc".
        StringBuilder sb = new StringBuilder(len - 1);
        for (i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (rejected.indexOf(c) < 0) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    @FetchSuggestion("suggester.str.capitalizeFirst")
    public static String capitalizeFirst(String text) {
        // Null and empty strings come back as given; otherwise only the first character is
        // upper-cased, using the default locale, and the rest is kept, so "hello" gives "Hello".
        if (text == null || text.length() <= 0) {
            return text;
        }
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    @FetchSuggestion("suggester.str.capitalizeAll")
    public static String capitalizeAll(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        // Runs of whitespace collapse to one space and the ends are trimmed before splitting, so "
        // hello   world " yields "Hello World"; an all-blank string splits to [""] and ends as "".
        String[] words = str.replaceAll("\\s+", " ").trim().split(" ");
        for (String word : words) {
            builder.append(capitalizeFirst(word)).append(' ');
        }
        // Drops the trailing space appended after the last word.
        return builder.toString().trim();
    }

    /**
     * Starting size of the builder in concat; the builder grows past it as needed.
     */
    public static final int CONCAT_INITIAL_CAPACITY = 32;

    @FetchSuggestion("suggester.str.concat_objArr")
    public static String concat(Object[] arr) {
        return concat(arr, ",");
    }

    @FetchSuggestion("suggester.str.concat_objArr_str")
    public static String concat(Object[] arr, String delim) {
        return concat(arr, delim, "null");
    }

    @FetchSuggestion("suggester.str.concat_objArr_str_str")
    public static String concat(Object[] arr, String delim, String nullReplacement) {
        // A null array gives "", the same result as an empty one.
        if (arr == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(CONCAT_INITIAL_CAPACITY);
        boolean first = true;
        for (Object e : arr) {
            // The delimiter goes before every element but the first, so [1, null, "x"] with ","
            // and "null" gives "1,null,x".
            if (first) {
                first = false;
            } else {
                sb.append(delim);
            }
            // With an Object and a String this call binds to the private two-argument format
            // below, not the public varargs format, because Java tries non-varargs overloads
            // first.
            sb.append(format(e, nullReplacement));
        }
        return sb.toString();
    }

    private static String format(Object obj, String nullReplacement) {
        return obj != null ? obj.toString() : nullReplacement;
    }

    @FetchSuggestion("suggester.str.concat_List_str")
    public static String concat(List<?> list, String delim) {
        // A null list gives "" like a null array; otherwise its elements are copied to an array
        // and joined.
        return list != null ? concat(list.toArray(), delim) : "";
    }

    @FetchSuggestion("suggester.str.concat_List")
    public static String concat(List<?> list) {
        return concat(list, ",");
    }

    @FetchSuggestion("suggester.str.getCommonStart")
    public static String getCommonStart(String s1, String s2) {
        if (s1 == null || s2 == null) {
            return null;
        }
        // Equal strings return s1 itself without building a copy.
        if (s1.equals(s2)) {
            return s1;
        }
        int maxSize = Math.min(s1.length(), s2.length());
        StringBuilder sb = new StringBuilder(maxSize);
        // Copies characters while both strings agree and stops at the first mismatch or the end of
        // the shorter one, so "abcd" and "abxy" give "ab", and differing first characters give "".
        for (int i = 0; i < maxSize; i++) {
            if (s1.charAt(i) == s2.charAt(i)) {
                sb.append(s1.charAt(i));
            } else {
                break; // NOSONAR
            }
        }
        return sb.toString();
    }

    @FetchSuggestion("suggester.str.padLeft_str_num")
    public static String padLeft(String s, int len) {
        return HprString.alignLeft(s, len);
    }

    @FetchSuggestion("suggester.str.padLeft_str_char_num")
    public static String padLeft(String s, char c, int len) {
        return HprString.alignLeft(s, c, len);
    }

    @FetchSuggestion("suggester.str.padRight_str_num")
    public static String padRight(String s, int len) {
        return HprString.alignRight(s, len);
    }

    @FetchSuggestion("suggester.str.padRight_str_char_num")
    public static String padRight(String s, char c, int len) {
        return HprString.alignRight(s, c, len);
    }

    @FetchSuggestion("suggester.str.notNull")
    public static String notNull(String str) {
        return str != null ? str : "";
    }

    @FetchSuggestion("suggester.str.trim")
    public static String trim(String s) {
        return s != null ? s.trim() : null;
    }

    @FetchSuggestion("suggester.str.print_obj_str_number")
    public static String print(Object list, String title, int maxLines) {
        // Normalizes the argument to a Collection: a Collection is used as is, an array is viewed
        // as a fixed-size list without copying, and any other Iterable is copied into a new list.
        Collection<Object> coll = null;
        if (list instanceof Collection) {
            coll = (Collection<Object>) list;
        } else if (list instanceof Object[]) {
            coll = Arrays.asList((Object[]) list);
        } else if (list instanceof Iterable) {
            coll = new ArrayList<>();
            for (Object o : ((Iterable<?>) list)) {
                coll.add(o);
            }
        }
        if (coll != null) {
            return Printer.print(coll, title, maxLines, null);
        }
        // Any other type, including null, returns null without calling Printer.
        return null;
    }

    @FetchSuggestion("suggester.str.print_obj_str")
    public static String print(Object list, String title) {
        return print(list, title, 0);
    }

    @FetchSuggestion("suggester.str.print_obj")
    public static String print(Object list) {
        return print(list, "");
    }

    @FetchSuggestion("suggester.str.len")
    public static int len(String str) {
        return str != null ? str.length() : 0;
    }

    @FetchSuggestion("suggester.str.count")
    public static int count(String s, char c) {
        // Counts exact char matches, with a null string giving 0, so count("a,b,c", ',') is 2.
        int count = 0;
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) == c) {
                    count++;
                }
            }
        }
        return count;
    }

    @FetchSuggestion("suggester.str.repeat")
    public static String repeat(char c, int count) {
        // Sized up front to count characters; a count of 0 gives "".
        StringBuilder sb = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            sb.append(c);
        }
        return sb.toString();
    }

    @FetchSuggestion("suggester.str.contains_coll_str")
    public static boolean contains(Collection<?> coll, String fragment) {
        // Case-insensitive substring test: fragment and each element are lower-cased, and elements
        // pass through String.valueOf, so a null element reads as "null". fragment must be
        // non-null, and a null collection gives false.
        String f = fragment.toLowerCase();
        if (coll != null) {
            for (Object obj : coll) {
                if ((String.valueOf(obj)).toLowerCase().contains(f)) {
                    return true;
                }
            }
        }
        return false;
    }

    @FetchSuggestion("suggester.str.contains_strArr_str")
    public static boolean contains(String[] arr, String element) {
        if (arr != null) {
            for (String str : arr) {
                // StringUtils.equals is null-safe, so a null element matches a null entry in arr.
                if (StringUtils.equals(str, element)) {
                    return true;
                }
            }
        }
        return false;
    }

    @FetchSuggestion("suggester.str.split_str_char")
    public static String[] split(String str, char delim) {
        return EngineUtil.split(str, delim);
    }

    @FetchSuggestion("suggester.str.split_str_char_num")
    public static String[] split(String str, char delim, int max) {
        return EngineUtil.split(str, delim, max);
    }

    @FetchSuggestion("suggester.str.trunc")
    public static String trunc(String s, int maxlen) {
        // Strings of at most maxlen characters come back as is; longer ones keep maxlen - 3
        // characters plus "...", so "abcdefgh" with 6 gives "abc...", six characters in all.
        return s.length() <= maxlen ? s : s.substring(0, maxlen - 3) + "...";
    }

    @FetchSuggestion("suggester.str.nvl")
    public static String nvl(String val) {
        return val == null ? "" : val;
    }

    @FetchSuggestion("suggester.str.format")
    public static String format(String pattern, Object... args) {
        // SLF4J MessageFormatter fills each "{}" in order from args, so format("{} of {}", 1, 2)
        // gives "1 of 2".
        return MessageFormatter.arrayFormat(pattern, args).getMessage();
    }

}
