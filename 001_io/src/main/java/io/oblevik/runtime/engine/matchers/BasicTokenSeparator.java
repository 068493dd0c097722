/*
 * Splits a non-numeric range pattern at one separator character and trims both sides. A pattern
 * that starts with *, : or - splits at the first separator, and one that ends with them splits at
 * the last. Otherwise the first configured separator that occurs an odd number of times splits at
 * its middle occurrence. If no separator qualifies, an exception is thrown.
 */
package io.oblevik.runtime.engine.matchers;

import io.oblevik.runtime.engine.core.type.ValueHolder;

import java.util.Arrays;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@RequiredArgsConstructor
class BasicTokenSeparator implements TokenSeparator {

    private final String[] separators;

    @Override
    public RangeToken separate(String pattern) {
        int separatorIndex = findSeparatorIndex(pattern);
        String lower = pattern.substring(0, separatorIndex).trim();
        String upper = pattern.substring(separatorIndex + 1).trim();
        return new RangeToken(lower, upper, pattern.charAt(separatorIndex));
    }

    private <T extends ValueHolder> int findSeparatorIndex(String pattern) {
        if (StringUtils.startsWithAny(pattern, SPECIAL_CHARACTERS)) {
            return StringUtils.indexOfAny(pattern, separators);
        }

        if (StringUtils.endsWithAny(pattern, SPECIAL_CHARACTERS)) {
            return StringUtils.lastIndexOfAny(pattern, separators);
        }

        for (String separator : separators) {
            // The count is a double so that halving keeps the fraction for rounding up: three
            // matches give ceil(1.5) = 2, so 'a-b-c-d' splits into 'a-b' and 'c-d'.
            double separatorCount = StringUtils.countMatches(pattern, separator);
            if (isCharSeparatorInPattern(separatorCount)) {
                return StringUtils.ordinalIndexOf(pattern, separator, separatorOrdinalNumber(separatorCount));
            }
        }

        throw new InvalidBetweenMatcherPatternException("could not find any valid separator for pattern: " + pattern + " with separators " + Arrays.toString(separators));
    }

    private int separatorOrdinalNumber(double separatorCount) {
        return (int) Math.ceil(separatorCount / 2);
    }

    private boolean isCharSeparatorInPattern(double separatorCount) {
        return separatorCount % 2 == 1;
    }

}
