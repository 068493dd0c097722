package io.oblevik.runtime.rhino;

import io.oblevik.runtime.engine.annotated.annotations.FetchSuggestion;
import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.engine.types.number.NumberType;
import io.oblevik.runtime.helper.StrUtil;
import io.oblevik.runtime.helper.TypeConverter;
import io.oblevik.runtime.rhino.value.RhinoParamValue;
import io.oblevik.runtime.utils.DistanceCalculator;
import io.oblevik.runtime.utils.Location;
import io.oblevik.runtime.utils.hash.DigestAlgorithm;
import io.oblevik.runtime.utils.hash.HashUtils;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RhinoUtil {

    private static final Logger log = LoggerFactory.getLogger(RhinoUtil.class);

    /**
     * A shared instance for scripts that need an object to call on. All the methods are static and
     * keep no state.
     */
    public static final RhinoUtil INSTANCE = new RhinoUtil();

    private static final Object[] EMPTY_ARRAY = new Object[0];

    private static final TypeConverter TYPE = TypeConverter.getInstance();

    private RhinoUtil() {
    }

    /**
     * Calculates the Haversine distance between two geographical points specified by their latitude and longitude
     * in decimal degrees.
     *
     * @param latPoint1  The latitude of the first point in decimal degrees.
     * @param longPoint1 The longitude of the first point in decimal degrees.
     * @param latPoint2  The latitude of the second point in decimal degrees.
     * @param longPoint2 The longitude of the second point in decimal degrees.
     * @return The Haversine distance between the two points.
     */
    @FetchSuggestion("suggester.oblevik.calculateHaversineDistance")
    public static double calculateHaversineDistance(double latPoint1, double longPoint1, double latPoint2, double longPoint2) {
        return DistanceCalculator.calculateHaversineDistance(
                new Location(latPoint1, longPoint1),
                new Location(latPoint2, longPoint2)
        );
    }

    /**
     * Calculates the Haversine distance between two locations given together with their elevation (height).
     *
     * @param latPoint1  The latitude of the first location (in degrees).
     * @param longPoint1 The longitude of the first location (in degrees).
     * @param heightPoint1 The height of the first location.
     * @param latPoint2  The latitude of the second location (in degrees).
     * @param longPoint2 The longitude of the second location (in degrees).
     * @param heightPoint2 The height of the second location.
     * @return The Haversine distance between the two locations.
     */
    @FetchSuggestion("suggester.oblevik.calculateHaversineDistanceSkipHeightDiff")
    public static double calculateHaversineDistance(double latPoint1, double longPoint1, double heightPoint1, double latPoint2, double longPoint2, double heightPoint2) {
        return DistanceCalculator.calculateHaversineDistance(
                new Location(latPoint1, longPoint1, heightPoint1),
                new Location(latPoint2, longPoint2, heightPoint2)
        );
    }

    /**
     * Any of the comparison helpers returns false, never throws, when a value on the numeric path
     * cannot be parsed as a number. As a result, eq and its negation can both be false for the
     * same pair.
     */
    public static boolean eq(Object v, Object value) {
        try {
            return compare(v, value) == 0;
        } catch (NumberFormatException e) {
            log.warn("eq error", e);
            return false;
        }
    }

    public static boolean gt(Object v, Object value) {
        try {
            return compare(v, value) > 0;
        } catch (NumberFormatException e) {
            log.warn("gt error", e);
            return false;
        }
    }

    public static boolean ge(Object v, Object value) {
        try {
            return compare(v, value) >= 0;
        } catch (NumberFormatException e) {
            log.warn("ge error", e);
            return false;
        }
    }

    public static boolean lt(Object v, Object value) {
        try {
            return compare(v, value) < 0;
        } catch (NumberFormatException e) {
            log.warn("lt error", e);
            return false;
        }
    }

    public static boolean le(Object v, Object value) {
        try {
            return compare(v, value) <= 0;
        } catch (NumberFormatException e) {
            log.warn("le error", e);
            return false;
        }
    }

    /**
     * Orders nulls before any non-null value and treats two nulls as equal, so eq(null, null) is
     * true and gt(x, null) is true for any non-null x.
     */
    private static int compare(Object v, Object value) {
        if (v != null && value != null) {
            return compareNotNull(v, value);
        } else if (v != null) {
            return 1;
        } else if (value != null) {
            return -1;
        } else {
            return 0; // v and value are both null
        }
    }

    /**
     * The order of the checks is the type precedence: a Number on either side wins over String,
     * Date and Boolean. For example, comparing "10" with 9 is numeric and gives 1, while "10" with
     * "9" goes through the string overload.
     */
    private static int compareNotNull(Object v, Object value) {
        if (v instanceof Number || value instanceof Number) {
            return compareNumber(v, value);
        } else if (v instanceof String && value instanceof String) {
            return compare((String) v, (String) value);
        } else if (v instanceof Date && value instanceof Date) {
            return compare((Date) v, (Date) value);
        } else if (v instanceof Boolean || value instanceof Boolean) {
            return compareBoolean(v, value);
        } else if (v.getClass() == value.getClass()) {
            if (v instanceof Comparable) {
                return ((Comparable<Object>) v).compareTo(value);
            }
            return v.equals(value) ? 0 : v.toString().compareTo(value.toString());
        } else {
            // Values of different classes fall back to comparing their toString output, so the
            // result depends on each class's text form.
            return v.toString().compareTo(value.toString());
        }
    }

    /**
     * Exactly one side may be non-Boolean here. That side goes through toString and
     * Boolean.valueOf, so any text other than "true" in any letter case counts as false. For
     * example, "yes" compared with false gives 0.
     */
    private static int compareBoolean(Object v, Object value) {
        boolean b1;
        boolean b2;
        if (v instanceof Boolean && value instanceof Boolean) {
            b1 = (Boolean) v;
            b2 = (Boolean) value;
        } else if (v instanceof Boolean) {
            b1 = (Boolean) v;
            b2 = Boolean.valueOf(value.toString());
        } else {
            b1 = Boolean.valueOf(v.toString());
            b2 = (Boolean) value;
        }
        return compareBool(b1, b2);
    }

    private static int compareBool(boolean b1, boolean b2) {
        // This orders false before true: false vs true gives -1, and true vs false gives 1.
        return (b1 ? 1 : 0) - (b2 ? 1 : 0);
    }

    /**
     * Only one side may be a Number here. When the Number is on the left, the arguments are
     * swapped into compare(Object, Number) and the sign is negated, so the result still reads as v
     * compared to value.
     */
    private static int compareNumber(Object v, Object value) {
        if (v instanceof Number && value instanceof Number) {
            return compare((Number) v, (Number) value);
        } else if (v instanceof Number) {
            return -compare(value, (Number) v);
        } else {
            return compare(v, (Number) value);
        }
    }

    /**
     * Both numbers are compared as doubles. Long values above 2^53 can lose precision and compare
     * as equal, and BigDecimal digits beyond double precision are dropped.
     */
    private static int compare(Number n1, Number n2) {
        // If either value is NaN, the difference is NaN, and both v > 0 and v < 0 are false. The
        // result is then 0, so NaN compares as equal to every number.
        double v = n1.doubleValue() - n2.doubleValue();
        return v > 0 ? 1 : v < 0 ? -1 : 0;
    }

    private static int compare(Date d1, Date d2) {
        long t1 = d1.getTime();
        long t2 = d2.getTime();
        return t1 < t2 ? -1 : (t1 == t2 ? 0 : 1);
    }

    private static int compare(Object o, Number n) {
        // A comma is turned into a dot first, so "1,5" parses as 1.5. A text that is not a number
        // throws NumberFormatException, which eq, gt, ge, lt and le catch and turn into false.
        double d1 = Double.parseDouble(o.toString().replace(',', '.'));
        double d2 = n.doubleValue();

        double v = d1 - d2;

        return v > 0 ? 1 : v < 0 ? -1 : 0;
    }

    /**
     * If both texts parse as numbers, they are compared numerically, so "10" is greater than "9"
     * and "1,5" equals "1.5". If either one fails to parse, the plain lexicographic String order
     * is used instead.
     */
    private static int compare(String s1, String s2) {
        try {
            double d1 = Double.parseDouble(s1.replace(',', '.'));
            double d2 = Double.parseDouble(s2.replace(',', '.'));

            double v = d1 - d2;

            return v > 0 ? 1 : v < 0 ? -1 : 0;
        } catch (NumberFormatException e) {
            return s1.compareTo(s2);
        }
    }

    public static String toLowerCase(Object s) {
        if (s != null) {
            return s.toString().toLowerCase();
        } else {
            return null;
        }
    }

    public static String toUpperCase(Object s) {
        if (s != null) {
            return s.toString().toUpperCase();
        } else {
            return null;
        }
    }

    /**
     * A Collection gives its size and an Object[] gives its element count. Anything else gives the
     * length of its text form, so 123 gives 3, and null gives 0.
     */
    public static int length(Object s) {
        if (s instanceof Collection) {
            return ((Collection<?>) s).size();
        }
        if (s instanceof Object[]) {
            return ((Object[]) s).length;
        }
        return s == null ? 0 : s.toString().length();
    }

    /**
     * Membership uses the loose eq, so 1 is in the list ["1.0"]. A null values list throws, while
     * a null value matches a null element.
     */
    public static boolean in(Object value, List<?> values) {
        for (Object v : values) {
            if (eq(value, v)) {
                return true;
            }
        }
        return false;
    }

    public static Object nvl(Object value, Object ifNull) {
        return value != null ? value : ifNull;
    }

    public static String trim(Object s) {
        if (s != null) {
            return s.toString().trim();
        } else {
            return null;
        }
    }

    public static List<Object> list() {
        return new ArrayList<>();
    }

    public static List<Object> list(Object... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    public static List<Integer> integerList(Integer... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    public static List<String> stringList(String... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    public static List<Object> arrayList(int size) {
        return new ArrayList<>(size);
    }

    public static List<Object> arrayList() {
        return new ArrayList<>();
    }

    public static List<Object> arrayList(Object... values) {
        return list(values);
    }

    public static Map<Object, Object> map() {
        return new HashMap<>();
    }

    /**
     * The values are read as key, value pairs. An odd number of values throws
     * ArrayIndexOutOfBoundsException on the last key, and a repeated key keeps the later value.
     */
    private static Map<Object, Object> fill(Map<Object, Object> map, Object[] values) {
        for (int i = 0; i < values.length; i += 2) {
            map.put(values[i], values[i + 1]);
        }
        return map;
    }

    public static Map<Object, Object> map(Object... values) {
        return fill(new HashMap<>(), values);
    }

    public static Map<Object, Object> hashMap(Object... values) {
        return fill(new HashMap<>(), values);
    }

    /**
     * TreeMap needs mutually comparable, non-null keys; mixing, say, Integer and String keys
     * throws ClassCastException.
     */
    public static Map<Object, Object> treeMap(Object... values) {
        return fill(new TreeMap<>(), values);
    }

    public static Map<Object, Object> linkedHashMap(Object... values) {
        return fill(new LinkedHashMap<>(), values);
    }

    public static Set<Object> set() {
        return new HashSet<>();
    }

    public static Set<Object> set(Object... values) {
        return hashSet(values);
    }

    public static Set<Object> hashSet(Object... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    public static Set<Object> treeSet(Object... values) {
        return new TreeSet<>(Arrays.asList(values));
    }

    /**
     * A negative size becomes 0 instead of throwing NegativeArraySizeException, so stringArray(-3)
     * gives an empty array.
     */
    private static int safeSize(int size) {
        return size > 0 ? size : 0;
    }

    public static Object[] objectArray(int size) {
        return new Object[safeSize(size)];
    }

    public static Object[] objectArray(Object... values) {
        return Arrays.copyOf(values, values.length);
    }

    public static Object[] array(Object... values) {
        return objectArray(values);
    }

    public static String[] stringArray(int size) {
        return new String[safeSize(size)];
    }

    public static String[] stringArray(String... values) {
        return Arrays.copyOf(values, values.length);
    }

    public static Integer[] integerArray(int size) {
        return new Integer[safeSize(size)];
    }

    public static Integer[] integerArray(Integer... values) {
        return Arrays.copyOf(values, values.length);
    }

    public static Long[] longArray(int size) {
        return new Long[safeSize(size)];
    }

    public static Long[] longArray(Long... values) {
        return Arrays.copyOf(values, values.length);
    }

    /**
     * Unlike the sized helpers above, this one does not clamp the size, so a negative size throws.
     * A primitive class such as int.class also throws, because the created array cannot be cast to
     * Object[].
     */
    public static Object[] array(int size, Class<?> clazz) {
        return (Object[]) Array.newInstance(clazz, size);
    }

    public static Object[] array(int size, String clazz) {
        try {
            Class<?> cls = Class.forName(clazz);
            return array(size, cls);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("unable to load class: " + clazz, e);
        }
    }

    public static Object[][] matrix(int x, int y) {
        return new Object[x][y];
    }

    public static Class<?> getClazz(String fullName) throws ClassNotFoundException {
        return Class.forName(fullName);
    }

    public static Object[] collectionToArray(Collection<?> col) {
        // A null collection gives the shared empty array. It has no elements, so sharing it cannot
        // leak changes between callers.
        return col == null ? EMPTY_ARRAY : col.toArray(new Object[col.size()]);
    }

    public static int getInt(Object o) {
        return TYPE.toIntegerHolder(o).intValue();
    }

    public static Integer getInteger(Object o) {
        return TYPE.getInteger(o);
    }

    public static String getString(Object o) {
        return TYPE.getString(o);
    }

    public static BigDecimal getBigDecimal(Object o) {
        // A new NumberType is created on every call; the conversion rules come from NumberType.
        return new NumberType().convert(o).getBigDecimal();
    }

    /**
     * Sorts the given list of elements in ascending order according to their natural ordering.
     * The list is sorted in-place, meaning the original list is modified directly.
     *
     * @param <T>  the type of elements in the list, which must implement {@link Comparable}
     * @param list the list of elements to be sorted; must not be {@code null}
     * @return the sorted list (same reference as the input list)
     */
    public static <T extends Comparable> List<T> sort(List<T> list) {
        Collections.sort(list);
        return list;
    }

    /**
     * Sorts the given list of elements in ascending order according to the provided {@link Comparator}.
     * The list is sorted in-place, meaning the original list is modified directly.
     *
     * @param <T>        the type of elements in the list
     * @param list       the list of elements to be sorted; must not be {@code null}
     * @param comparator the comparator used to determine the order of the elements
     * @return the sorted list (same reference as the input list)
     */
    public static <T> List<T> sort(List<T> list, Comparator<T> comparator) {
        Collections.sort(list, comparator);
        return list;
    }

    /**
     * Sorts the given list of elements in descending (reversed) order according to their natural ordering.
     * The list is sorted in-place, meaning the original list is modified directly.
     *
     * @param <T>  the type of elements in the list
     * @param list the list of elements to be sorted in reverse order; must not be {@code null}
     * @return the sorted list in reverse order (same reference as the input list)
     */
    public static <T> List<T> sortReversed(List<T> list) {
        Collections.sort(list, Collections.reverseOrder());
        return list;
    }

    /**
     * Sorts the given array of elements in ascending order according to their natural ordering.
     * The array is sorted in-place, meaning the original array is modified directly.
     *
     * @param <T>   the type of elements in the array
     * @param array the array of elements to be sorted; must not be {@code null}
     * @return the sorted array (same reference as the input array)
     */
    public static <T> T[] sort(T[] array) {
        Arrays.sort(array);
        return array;
    }

    /**
     * Sorts the given array of elements in ascending order according to the provided {@link Comparator}.
     * The array is sorted in-place, meaning the original array is modified directly.
     *
     * @param <T>        the type of elements in the array
     * @param array      the array of elements to be sorted; must not be {@code null}
     * @param comparator the comparator used to determine the order of the elements
     * @return the sorted array (same reference as the input array)
     */
    public static <T> T[] sort(T[] array, Comparator<T> comparator) {
        Arrays.sort(array, comparator);
        return array;
    }

    /**
     * Sorts the given array of elements in descending (reversed) order according to their natural ordering.
     * The array is sorted in-place, meaning the original array is modified directly.
     *
     * @param <T>   the type of elements in the array
     * @param array the array of elements to be sorted in reverse order; must not be {@code null}
     * @return the sorted array in reverse order (same reference as the input array)
     */
    public static <T> T[] sortReversed(T[] array) {
        Arrays.sort(array, Collections.reverseOrder());
        return array;
    }

    /**
     * Sorts the given list of elements according to the provided comparator or a JavaScript function.
     * If the object is neither, the list is returned unchanged.
     *
     * @param <T>    the type of elements in the list
     * @param list   the list of elements to be sorted; must not be {@code null}
     * @param object the comparator (a Java {@link Comparator}) or a JavaScript {@link Function} used to determine the order of the elements
     * @return the sorted list (same reference as the input list)
     */
    public static <T> List<T> sort(List<T> list, Object object) {
        // Unlike the array overload, any other object, null included, leaves the list in its
        // current order.
        if (object instanceof Comparator) {
            Comparator<T> comparator = (Comparator<T>) object;
            return sort(list, comparator);
        }
        if (object instanceof Function) {
            Function f = (Function) object;
            sort(list, new JavaScriptComparator<>(f));
        }
        return list;
    }

    /**
     * Sorts the given array of elements according to the provided comparator or a JavaScript function.
     * If the object is neither, the array is sorted by natural ordering.
     *
     * @param <T>    the type of elements in the array
     * @param array  the array of elements to be sorted; must not be {@code null}
     * @param object the comparator (a Java {@link Comparator}) or a JavaScript {@link Function} used to determine the order of the elements
     * @return the sorted array (same reference as the input array)
     */
    public static <T> T[] sort(T[] array, Object object) {
        if (object instanceof Comparator) {
            Comparator<T> comparator = (Comparator<T>) object;
            return sortComparator(array, comparator);
        }
        if (object instanceof Function) {
            Function f = (Function) object;
            return sortComparator(array, new JavaScriptComparator<>(f));
        }
        // Any other object, null included, falls back to natural ordering, which throws if the
        // elements are not Comparable.
        return sort(array);
    }

    /**
     * Hashes an array of strings using the specified algorithm.
     *
     * @param algo      the hashing algorithm to use (e.g., SHA-256, MD5). Must be supported by the hashing utility.
     * @param separator the delimiter to use between elements when creating the hash.
     * @param elements  An array of strings representing the elements to be hashed; {@code null} is treated as empty.
     * @return A hashed string representation of the input array using the specified algorithm.
     */
    public static String hash(String algo, String separator, String[] elements) {
        return HashUtils.hash(algo, separator, toArray(elements));
    }

    /**
     * Hashes a list of strings using the specified algorithm.
     *
     * @param algo      the hashing algorithm to use (e.g., SHA-256, MD5). Must be supported by the hashing utility.
     * @param separator the delimiter to use between elements when creating the hash.
     * @param elements  A list of strings representing the elements to be hashed; {@code null} is treated as empty.
     * @return A hashed string representation of the input list using the specified algorithm.
     */
    public static String hash(String algo, String separator, List<String> elements) {
        return HashUtils.hash(algo, separator, toArray(elements));
    }

    /**
     * Hashes an array of strings using the specified algorithm.
     *
     * @param algo     the hashing algorithm to use (e.g., SHA-256, MD5). Must be supported by the hashing utility.
     * @param elements An array of strings to be hashed; {@code null} is treated as empty.
     * @return A hashed string representation of the input array using the specified algorithm.
     */
    public static String hash(String algo, String[] elements) {
        return HashUtils.hash(algo, toArray(elements));
    }

    /**
     * Hashes a list of strings using the specified algorithm.
     *
     * @param algo     the hashing algorithm to use (e.g., SHA-256, MD5). Must be supported by the hashing utility.
     * @param elements A list of strings to be hashed; {@code null} is treated as empty.
     * @return A hashed string representation of the input list using the specified algorithm.
     */
    public static String hash(String algo, List<String> elements) {
        return HashUtils.hash(algo, toArray(elements));
    }

    /**
     * Hashes an array of strings using the SHA-1 algorithm.
     *
     * @param separator the delimiter to use between elements when creating the hash.
     * @param elements  An array of strings representing the elements to be included in the hash; {@code null} is treated as empty.
     * @return A SHA-1 hashed string representation of the input array.
     */
    public static String sha1(String separator, String[] elements) {
        return HashUtils.sha1(separator, toArray(elements));
    }

    /**
     * Hashes a list of strings using the SHA-1 algorithm.
     *
     * @param separator the delimiter to use between elements when creating the hash.
     * @param elements  A list of strings representing the elements to be included in the hash; {@code null} is treated as empty.
     * @return A SHA-1 hashed string representation of the input list.
     */
    public static String sha1(String separator, List<String> elements) {
        return HashUtils.sha1(separator, toArray(elements));
    }

    /**
     * Hashes an array of strings using the SHA-1 algorithm.
     *
     * @param elements An array of strings representing the elements to be hashed; {@code null} is treated as empty.
     * @return A SHA-1 hashed string representation of the input array.
     */
    public static String sha1(String[] elements) {
        return HashUtils.sha1(toArray(elements));
    }

    /**
     * Hashes a list of strings using the SHA-1 algorithm.
     *
     * @param elements A list of strings representing the elements to be hashed; {@code null} is treated as empty.
     * @return A SHA-1 hashed string representation of the input list.
     */
    public static String sha1(List<String> elements) {
        return HashUtils.sha1(toArray(elements));
    }

    /**
     * Hashes a text field using the SHA-1 algorithm.
     *
     * @param value the string to hash.
     * @return SHA-1 hash
     */
    public static String sha1(final String value) {
        return HashUtils.hashText(DigestAlgorithm.SHA1, value);
    }

    /**
     * Hashes an array of strings using the SHA-256 algorithm.
     *
     * @param separator the delimiter to use between elements when creating the hash.
     * @param elements  An array of strings representing the elements to be included in the hash; {@code null} is treated as empty.
     * @return A SHA-256 hashed string representation of the input array.
     */
    public static String sha256(String separator, String[] elements) {
        return HashUtils.sha256(separator, toArray(elements));
    }

    /**
     * Hashes a list of strings using the SHA-256 algorithm.
     *
     * @param separator the delimiter to use between elements when creating the hash.
     * @param elements  A list of strings representing the elements to be included in the hash; {@code null} is treated as empty.
     * @return A SHA-256 hashed string representation of the input list.
     */
    public static String sha256(String separator, List<String> elements) {
        return HashUtils.sha256(separator, toArray(elements));
    }

    /**
     * Hashes an array of strings using the SHA-256 algorithm.
     *
     * @param elements An array of strings representing the elements to be hashed; {@code null} is treated as empty.
     * @return A SHA-256 hashed string representation of the input array.
     */
    public static String sha256(String[] elements) {
        return HashUtils.sha256(toArray(elements));
    }

    /**
     * Hashes a list of strings using the SHA-256 algorithm.
     *
     * @param elements A list of strings representing the elements to be hashed; {@code null} is treated as empty.
     * @return A SHA-256 hashed string representation of the input list.
     */
    public static String sha256(List<String> elements) {
        return HashUtils.sha256(toArray(elements));
    }

    /**
     * Hashes a text field using the SHA-256 algorithm.
     *
     * @param value the string to hash.
     * @return SHA-256 hash
     */
    public static String sha256(final String value) {
        return HashUtils.hashText(DigestAlgorithm.SHA256, value);
    }

    /**
     * Computes the MD5 checksum for an array of strings.
     *
     * @param separator the delimiter to use between elements when creating the hash.
     * @param elements  the array of strings to digest; {@code null} is treated as empty.
     * @return the MD5 checksum
     */
    public static String md5(String separator, String[] elements) {
        return HashUtils.md5(separator, toArray(elements));
    }

    /**
     * Computes the MD5 checksum for a list of strings.
     *
     * @param separator the delimiter to use between elements when creating the hash.
     * @param elements  the list of strings to digest; {@code null} is treated as empty.
     * @return the MD5 checksum
     */
    public static String md5(String separator, List<String> elements) {
        return HashUtils.md5(separator, toArray(elements));
    }

    /**
     * Computes the MD5 checksum for an array of strings.
     *
     * @param elements the array of strings to digest; {@code null} is treated as empty.
     * @return the MD5 checksum
     */
    public static String md5(String[] elements) {
        return HashUtils.md5(toArray(elements));
    }

    /**
     * Computes the MD5 checksum for a list of strings.
     *
     * @param elements the list of strings to digest; {@code null} is treated as empty.
     * @return the MD5 checksum
     */
    public static String md5(List<String> elements) {
        return HashUtils.md5(toArray(elements));
    }

    /**
     * Computes the MD5 checksum for a string.
     *
     * @param value the string to digest.
     * @return the MD5 checksum
     */
    public static String md5(final String value) {
        return HashUtils.hashText(DigestAlgorithm.MD5, value);
    }

    /**
     * Emptiness means having no content. Null and the text "undefined", which is how a JavaScript
     * undefined arrives, count as empty. The ParamValue check comes before the generic container
     * checks so that its own definition of empty wins.
     */
    public static boolean isEmpty(Object param) {
        if (param == null) {
            return true;
        }
        // js undefined = "undefined"
        if ("undefined".equals(param)) {
            return true;
        }
        if (param instanceof ParamValue) {
            return ((ParamValue) param).isEmpty();
        }
        if (param instanceof RhinoParamValue) {
            return ((RhinoParamValue) param).isEmpty();
        }
        if (param instanceof MultiValue) {
            // A MultiValue is never empty here; use isBlank to check its contents.
            return false; // not empty, but maybe blank
        }
        if (param instanceof ValueHolder) {
            return ((ValueHolder) param).isNull();
        }
        if (param instanceof Collection) {
            return ((Collection) param).isEmpty();
        }
        if (param instanceof Object[]) {
            return ((Object[]) param).length == 0;
        }
        if (param instanceof Map) {
            return ((Map) param).isEmpty();
        }
        if (param instanceof CharSequence) {
            return StrUtil.isEmpty((CharSequence) param);
        }
        if (param instanceof Iterable) {
            Iterator<?> it = ((Iterable<?>) param).iterator();
            return !it.hasNext();
        }
        // OK - not empty
        return false;
    }

    public static boolean notEmpty(Object param) {
        return !isEmpty(param);
    }

    /**
     * Blankness extends emptiness: containers are blank when every element is blank, checked
     * recursively. So a list holding only null and "  " is blank, and a map is judged by its
     * values only.
     */
    public static boolean isBlank(Object param) {
        if (param == null) {
            return true;
        }
        // js undefined = "undefined"
        if ("undefined".equals(param)) {
            return true;
        }
        if (param instanceof ParamValue) {
            return ((ParamValue) param).isBlank();
        }
        if (param instanceof RhinoParamValue) {
            return ((RhinoParamValue) param).isBlank();
        }
        if (param instanceof MultiValue) {
            return ((MultiValue) param).isBlank();
        }
        if (param instanceof ValueHolder) {
            return ((ValueHolder) param).isBlank();
        }
        if (param instanceof Collection) {
            return isBlankIterable((Collection<?>) param);
        }
        if (param instanceof Object[]) {
            return isBlankArray((Object[]) param);
        }
        if (param instanceof Map) {
            return isBlankIterable(((Map<?, ?>) param).values());
        }
        if (param instanceof CharSequence) {
            return StrUtil.isBlank((CharSequence) param);
        }
        if (param instanceof Iterable) {
            return isBlankIterable((Iterable<?>) param);
        }
        // OK - not blank
        return false;
    }

    public static boolean notBlank(Object param) {
        return !isBlank(param);
    }

    /**
     * An empty iterable is blank, because the loop never finds a non-blank element.
     */
    private static boolean isBlankIterable(Iterable<?> c) {
        if (c == null) {
            return true;
        }
        for (Object obj : c) {
            if (!isBlank(obj)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isBlankArray(Object[] arr) {
        if (arr == null || arr.length == 0) {
            return true;
        }
        for (Object obj : arr) {
            if (!isBlank(obj)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null input becomes an empty array, so the hash helpers always receive a non-null array.
     */
    private static String[] toArray(String[] arr) {
        return arr != null ? arr : new String[0];
    }

    private static String[] toArray(List<String> list) {
        return list != null ? list.toArray(new String[list.size()]) : new String[0];
    }

    /**
     * The script's return value is converted to int through the type converter, so a JavaScript
     * result such as -1, 0 or 1 arrives as an int whatever numeric type Rhino hands back.
     */
    private static int callForInt(Function f, Object... args) {
        Object r = callForObject(f, args);
        return TYPE.toIntegerHolder(r).intValue();
    }

    /**
     * A Rhino Context is bound to the calling thread. Each enter is paired with an exit in
     * finally, so the nesting count stays balanced even if the script throws. The function's own
     * parent scope is used as both the scope and this.
     */
    private static Object callForObject(Function f, Object... args) {
        Context cx = Context.enter();
        try {
            Scriptable scope = f.getParentScope();
            return f.call(cx, scope, scope, args);
        } finally {
            Context.exit();
        }
    }

    private static <T> T[] sortComparator(T[] array, Comparator<T> comparator) {
        return RhinoUtil.sort(array, comparator);
    }

    /**
     * This wraps a JavaScript function (a, b) as a Comparator. The function has to keep the usual
     * contract, negative, zero or positive and consistent, or the Java sort may throw
     * IllegalArgumentException.
     */
    private static class JavaScriptComparator<T> implements Comparator<T> {

        private final Function f;

        private JavaScriptComparator(Function f) {
            this.f = f;
        }

        @Override
        public int compare(T o1, T o2) {
            return callForInt(f, o1, o2);
        }
    }


}
