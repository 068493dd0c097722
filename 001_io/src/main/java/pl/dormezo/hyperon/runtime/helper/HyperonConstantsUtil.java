/*
 * Defines the names of matchers and value types, and which pairs of them fit together.
 * getTypes(matcher) and getMatchers(type) answer in both directions. A between matcher narrows the
 * types to dates, datetimes, integers and numbers. A string or boolean type narrows the matchers
 * to those outside the between family. Every getter returns a new TreeSet, so results come back in
 * natural string order and callers can change them without touching the shared immutable sets.
 */
package pl.dormezo.hyperon.runtime.helper;

import java.util.Set;
import java.util.TreeSet;

public class HyperonConstantsUtil {

    private HyperonConstantsUtil(){
    }

    public static final String MATCHER_BETWEEN_IE = "between/ie"; //inclusive exclusive
    public static final String MATCHER_BETWEEN_EI = "between/ei"; //exclusive inclusive
    public static final String MATCHER_BETWEEN_II = "between/ii";
    public static final String MATCHER_IN = "in";
    public static final String MATCHER_NOT_IN = "not-in";
    public static final String MATCHER_CONTAINS_ALL = "contains/all";
    public static final String MATCHER_CONTAINS_ANY = "contains/any";
    public static final String MATCHER_CONTAINS_NONE = "contains/none";
    public static final String MATCHER_TEXT_REGEX = "text/regex";
    public static final String MATCHER_TEXT_LIKE = "text/like";

    /**
     * Public so callers can test a matcher for range semantics; getTypes(String) uses it to choose
     * the narrower type set.
     */
    public static final Set<String> BETWEEN_MATCHERS = Set.of(
            MATCHER_BETWEEN_IE, MATCHER_BETWEEN_EI, MATCHER_BETWEEN_II
    );
    private static final Set<String> ALL_MATCHERS = Set.of(
            MATCHER_BETWEEN_IE, MATCHER_BETWEEN_EI, MATCHER_BETWEEN_II,
            MATCHER_CONTAINS_ALL, MATCHER_CONTAINS_ANY, MATCHER_CONTAINS_NONE,
            MATCHER_IN, MATCHER_NOT_IN,
            MATCHER_TEXT_REGEX, MATCHER_TEXT_LIKE
    );
    /**
     * The same as ALL_MATCHERS without the three between matchers.
     */
    private static final Set<String> STRING_MATCHERS = Set.of(
            MATCHER_CONTAINS_ALL, MATCHER_CONTAINS_ANY, MATCHER_CONTAINS_NONE,
            MATCHER_IN, MATCHER_NOT_IN,
            MATCHER_TEXT_REGEX, MATCHER_TEXT_LIKE
    );

    public static final String STRING_TYPE = "string";
    public static final String INTEGER_TYPE = "integer";
    public static final String NUMBER_TYPE = "number";
    public static final String DATE_TYPE = "date";
    public static final String BOOLEAN_TYPE = "boolean";
    public static final String DATETIME_TYPE = "datetime";
    public static final String LOCALDATE_TYPE = "localDate";
    public static final String LOCALDATETIME_TYPE = "localDateTime";

    public static final Set<String> TYPES = Set.of(STRING_TYPE, INTEGER_TYPE, NUMBER_TYPE, DATE_TYPE, BOOLEAN_TYPE, DATETIME_TYPE,
            LOCALDATE_TYPE, LOCALDATETIME_TYPE);

    private static final Set<String> BETWEEN_TYPES = Set.of(DATE_TYPE, DATETIME_TYPE, LOCALDATE_TYPE, LOCALDATETIME_TYPE, INTEGER_TYPE, NUMBER_TYPE);

    public static TreeSet<String> getMatchers(){
        return new TreeSet<>(ALL_MATCHERS);
    }
    public static TreeSet<String> getTypes(){
        return new TreeSet<>(TYPES);
    }

    /**
     * Any matcher outside BETWEEN_MATCHERS, including one that is not a known matcher at all,
     * falls through to the full type set.
     */
    public static TreeSet<String> getTypes(String matcher){
        if(BETWEEN_MATCHERS.contains(matcher)){
            return new TreeSet<>(BETWEEN_TYPES);
        }
        return getTypes();
    }

    /**
     * The type must be non-null and match a constant exactly, since equals is case-sensitive; any
     * other type, such as "date", gets every matcher.
     */
    public static TreeSet<String> getMatchers(String type){
        if(type.equals(STRING_TYPE) || type.equals(BOOLEAN_TYPE)){
            return new TreeSet<>(STRING_MATCHERS);
        }
        return getMatchers();
    }

}
