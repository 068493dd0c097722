package io.oblevik.runtime.helper;

import java.util.Set;

public class ConstantsUtil {

    // ===========================
    // Matchers
    // ===========================

    public static final String MATCHER_BETWEEN_IE = "between/ie";
    public static final String MATCHER_BETWEEN_EI = "between/ei";
    public static final String MATCHER_BETWEEN_II = "between/ii";
    public static final String MATCHER_IN = "in";
    public static final String MATCHER_NOT_IN = "not-in";
    public static final String MATCHER_CONTAINS_ALL = "contains/all";
    public static final String MATCHER_CONTAINS_ANY = "contains/any";
    public static final String MATCHER_CONTAINS_NONE = "contains/none";
    public static final String MATCHER_TEXT_REGEX = "text/regex";
    public static final String MATCHER_TEXT_LIKE = "text/like";

    // ===========================
    // Matcher groups
    // ===========================


    public static final Set<String> BETWEEN_MATCHERS = Set.of(
            MATCHER_BETWEEN_IE,
            MATCHER_BETWEEN_EI,
            MATCHER_BETWEEN_II
    );

    /**
     * Lists every matcher code once, including the between group.
     */
    private static final Set<String> ALL_MATCHERS = Set.of(
            MATCHER_BETWEEN_IE,
            MATCHER_BETWEEN_EI,
            MATCHER_BETWEEN_II,
            MATCHER_CONTAINS_ALL,
            MATCHER_CONTAINS_ANY,
            MATCHER_CONTAINS_NONE,
            MATCHER_IN,
            MATCHER_NOT_IN,
            MATCHER_TEXT_REGEX,
            MATCHER_TEXT_LIKE
    );

    /**
     * Everything except the between matchers, which need an ordered range.
     */
    private static final Set<String> STRING_MATCHERS = Set.of(
            MATCHER_CONTAINS_ALL,
            MATCHER_CONTAINS_ANY,
            MATCHER_CONTAINS_NONE,
            MATCHER_IN,
            MATCHER_NOT_IN,
            MATCHER_TEXT_REGEX,
            MATCHER_TEXT_LIKE
    );


    // ===========================
    // Types
    // ===========================

    public static final String STRING_TYPE = "string";
    public static final String INTEGER_TYPE = "integer";
    public static final String NUMBER_TYPE = "number";
    public static final String DATE_TYPE = "date";
    public static final String BOOLEAN_TYPE = "boolean";
    public static final String DATETIME_TYPE = "datetime";
    public static final String LOCALDATE_TYPE = "localDate";
    public static final String LOCALDATETIME_TYPE = "localDateTime";

    public static final Set<String> TYPES = Set.of(
            STRING_TYPE,
            INTEGER_TYPE,
            NUMBER_TYPE,
            DATE_TYPE,
            BOOLEAN_TYPE,
            DATETIME_TYPE,
            LOCALDATE_TYPE,
            LOCALDATETIME_TYPE
    );

    /**
     * Types that can form a range for between matchers; string and boolean are left out.
     */
    private static final Set<String> BETWEEN_TYPES = Set.of(
            DATE_TYPE,
            DATETIME_TYPE,
            LOCALDATE_TYPE,
            LOCALDATETIME_TYPE,
            INTEGER_TYPE,
            NUMBER_TYPE
            );

    private ConstantsUtil()
    {
    }

    // ===========================
    // Logic
    // ===========================

    /**
     * Returns all matcher codes for any type.
     *
     * @return immutable set of matcher codes
     */
    public static Set<String> getMatchers()
    {
        return ALL_MATCHERS;
    }

    /**
     * Returns all allowed type codes.
     *
     * @return immutable set of type codes
     */
    public static Set<String> getTypes()
    {
        return TYPES;
    }

    /**
     * Returns types compatible with given matcher.
     * <p>
     * For {@code between/*} matchers: date and date-time types, integer and number.
     * </p>
     * <p>
     * For other matchers: all types by default.
     * </p>
     *
     * @param matcher matcher code
     * @return immutable set of matching type codes
     */
    public static Set<String> getTypes(final String matcher)
    {
        // A null matcher is not a between matcher and falls through to all types.
        if (BETWEEN_MATCHERS.contains(matcher))
        {
            return BETWEEN_TYPES;
        }
        return getTypes();
    }

    /**
     * Returns matcher codes compatible with given type.
     * <p>
     * For {@code string} and {@code boolean} types: string-based matchers.
     * </p>
     * <p>
     * For other types: all matchers by default.
     * </p>
     *
     * @param type type code
     * @return immutable set of matcher codes
     */
    public static Set<String> getMatchers(final String type)
    {
        // A null type throws NullPointerException here, so callers must pass a code.
        if (type.equals(STRING_TYPE) || type.equals(BOOLEAN_TYPE))
        {
            return STRING_MATCHERS;
        }
        return getMatchers();
    }

}
