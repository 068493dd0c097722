/*
 * Splits numeric range patterns while keeping minus signs and exponent signs apart from a hyphen
 * separator. Exponent hyphens are first masked as 'eH' or 'EH' and restored in both bounds
 * afterwards. A non-hyphen separator found in the pattern is split on directly. A hyphen that
 * occurs more than once triggers sign-aware splitting, which re-attaches leading minus signs.
 */
package io.oblevik.runtime.engine.matchers;

import io.oblevik.runtime.engine.util.EngineUtil;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

class NumericTokenSeparator implements TokenSeparator {

    private static final String SMALL_E = "e";
    private static final String E = "E";
    private static final String SMALL_E_HYPHEN = "e-";
    private static final String SMALL_E_HYPHEN_REPLACE = "eH";
    private static final String E_HYPHEN = "E-";
    private static final String E_HYPHEN_REPLACE = "EH";

    private final String[] separators;

    /**
     * Character class of every separator, used to cut a pattern into its unsigned numbers.
     */
    private final Pattern separatorsPattern;

    NumericTokenSeparator(String[] separators) {
        this.separators = separators;
        this.separatorsPattern = Pattern.compile(separatorRegExp(separators));
    }

    @Override
    public RangeToken separate(String pattern) {
        if (containsScientificNotation(pattern)) {
            // Masking stops the exponent minus from being taken as a separator: '1e-3-2e-1'
            // becomes '1eH3-2eH1', which has a single hyphen to split at, and its parts revert to
            // '1e-3' and '2e-1'.
            pattern = replaceEHyphen(pattern);
            RangeToken rangeToken = getRangeToken(pattern);
            return new RangeToken(revertReplaceEHyphen(rangeToken.getLower()), revertReplaceEHyphen(rangeToken.getUpper()), rangeToken.getSeparator());
        }

        return getRangeToken(pattern);
    }

    private RangeToken getRangeToken(String pattern) {
        char separator = findSeparator(pattern);
        // More than one hyphen implies minus signs, as in '-5--2', so such patterns go to
        // separateByHyphen instead of a plain split.
        if (isHyphenAsSeparator(separator) && StringUtils.countMatches(pattern, separator) > 1) {
            return separateByHyphen(pattern, separator);
        }

        return separate(pattern, separator);
    }

    private static String replaceEHyphen(String pattern) {
        return pattern.replace(E_HYPHEN, E_HYPHEN_REPLACE).replace(SMALL_E_HYPHEN, SMALL_E_HYPHEN_REPLACE);
    }

    private String revertReplaceEHyphen(String value) {
        return value.replace(SMALL_E_HYPHEN_REPLACE, SMALL_E_HYPHEN).replace(E_HYPHEN_REPLACE, E_HYPHEN);
    }

    private boolean containsScientificNotation(String value) {
        return value.contains(E) || value.contains(SMALL_E);
    }

    private boolean isHyphenAsSeparator(char separator) {
        return separator == HYPHEN.charAt(0);
    }

    private boolean containsTwoValues(String[] values) {
        return values.length == 2;
    }

    private String[] extractNumbers(String noWhitespacesPattern) {
        return Arrays.stream(separatorsPattern.split(noWhitespacesPattern))
            .filter(StringUtils::isNotBlank)
            .toArray(String[]::new);
    }

    private String separatorRegExp(String[] separators) {
        // Pattern.quote keeps '-' and other characters literal inside the brackets, so the class
        // matches any single separator character.
        return "[" + Pattern.quote(String.join("", separators)) + "]";
    }

    private RangeToken separate(String pattern, char separator) {
        String[] tokens = EngineUtil.split2(pattern, separator);
        if (tokens.length != 2) {
            throw new InvalidBetweenMatcherPatternException("could not split " + pattern + " pattern to 2 tokens");
        }
        String lower = tokens[0].trim();
        String upper = tokens[1].trim();
        return new RangeToken(lower, upper, separator);
    }

    private char findSeparator(String pattern) {
        // Non-hyphen separators win in configured order, so in '-5:-2' the colon is the separator
        // and the hyphens stay with the numbers. Hyphen is the fallback even when the pattern has
        // none.
        for (String sep : separators) {
            if (sep.equals(HYPHEN)) {
                continue;
            }
            if (pattern.contains(sep)) {
                return sep.charAt(0);
            }
        }

        return HYPHEN.charAt(0);
    }

    private RangeToken separateByHyphen(String pattern, char separator) {
        // Reached only when findSeparator chose the hyphen, so no other separator occurs and
        // splitting on every separator character cuts at hyphens alone. This drops the signs,
        // which the prepare methods restore.
        String noWhitespacesPattern = StringUtils.deleteWhitespace(pattern);
        String[] values = extractNumbers(noWhitespacesPattern);

        // For example, '-5--2' yields the numbers '5' and '2'. The leading '-' makes the lower
        // bound '-5' and the '--' makes the upper bound '-2'.
        if (containsTwoValues(values)) {
            String lower = prepareLowerValue(noWhitespacesPattern, values[0]);
            String upper = prepareUpperValue(noWhitespacesPattern, values[1]);
            return new RangeToken(lower, upper, separator);
        }

        return splitOneValuePattern(separator, noWhitespacesPattern, values);
    }

    private RangeToken splitOneValuePattern(char separator, String noWhitespacesPattern, String[] values) {
        // A trailing hyphen marks an open upper bound: '-5-' gives ('-5', ''), while '--5' gives
        // ('', '-5').
        if (noWhitespacesPattern.endsWith(HYPHEN)) {
            return new RangeToken(prepareLowerValue(noWhitespacesPattern, values[0]), "", separator);
        } else {
            return new RangeToken("", prepareUpperValue(noWhitespacesPattern, values[0]), separator);
        }
    }

    private String prepareUpperValue(String noWhitespacesPattern, String value) {
        return isSecondNumberNegative(noWhitespacesPattern) ? HYPHEN + value.trim() : value.trim();
    }

    private String prepareLowerValue(String noWhitespacesPattern, String value) {
        return isFirstNumberNegative(noWhitespacesPattern) ? HYPHEN + value.trim() : value.trim();
    }

    private boolean isFirstNumberNegative(String noWhitespacesPattern) {
        return noWhitespacesPattern.startsWith(HYPHEN);
    }

    private boolean isSecondNumberNegative(String noWhitespacesPattern) {
        // A '--' is read as a separator followed by a minus sign on the second number.
        return noWhitespacesPattern.contains(DOUBLE_HYPHEN);
    }

}
