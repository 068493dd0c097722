/*
 * Turns caller-supplied values for each input level into strings in the canonical encoding of that
 * level's type. normalize walks the rows level by level, and normalizeLevel handles one row.
 * String cells go through normalizeValue, which passes them through, splits them on a set
 * matcher's separator, or decodes and re-encodes them with the public normalize. The flag chooses
 * whether a decode failure is rethrown or the raw string is kept.
 */
package io.oblevik.runtime.engine.core.prepared;

import io.oblevik.runtime.engine.core.matcher.Matcher;
import io.oblevik.runtime.engine.core.type.Type;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.engine.types.string.StringType;
import io.oblevik.runtime.helper.LevelConstants;
import io.oblevik.runtime.matcher.AbstractSetMatcher;

import java.util.Arrays;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class InputValueNormalizer {

    private InputValueNormalizer() {
        throw new UnsupportedOperationException();
    }

    public static String[][] normalize(PreparedParameter param, Object[][] allLevelValues, boolean throwOnNormalizeInputValueException) {
        // Rows beyond the input level count are dropped, so three value rows against two input
        // levels give two normalized rows, and a null input gives an empty result. Levels are read
        // by the same index, so the prepared levels must cover every input level.
        int size = allLevelValues != null ? Math.min(allLevelValues.length, param.getInputLevelsCount()) : 0;
        String[][] normalized =  new String[size][];    // normalized string input values

        for (int i = 0; i < size; i++) {
            PreparedLevel level = param.getLevels()[i];
            Object[]      levelValues = allLevelValues[i];

            Type<?> type = level.getType();
            normalized[i] = normalizeLevel(type, level, levelValues, throwOnNormalizeInputValueException);

        }

        return normalized;
    }

    private static <T extends ValueHolder> String[] normalizeLevel(Type<T> type, PreparedLevel level, Object[] levelObject, boolean throwOnNormalizeInputValueException) {
        // A null row yields an empty array rather than null, so the result row keeps its index.
        if (levelObject == null) {
            return new String[0];
        }

        String[] normalizedValues = new String[levelObject.length];
        for (int i = 0; i < levelObject.length; i++) {
            Object currValue = levelObject[i];

            if (currValue instanceof String) {
                normalizedValues[i] = normalizeValue(type, (String) currValue, level.getMatcher(), throwOnNormalizeInputValueException);
            } else {
                T decoded = type.convert(currValue);
                normalizedValues[i] = type.encode(decoded);
            }

        }

        return normalizedValues;
    }

    private static <T extends ValueHolder> String normalizeValue(Type<T> type, String levelValue, Matcher matcher, boolean throwOnNormalizeInputValueException) {
        if (LevelConstants.ASTERISK.getValue().equals(levelValue)) {
            return levelValue;
        }

        // This is an exact class check, so a subclass of StringType is still decoded further on.
        if (type.getClass() == StringType.class) {
            return levelValue;
        }

        String separator = getMatcherSeparator(matcher);
        // Without a set matcher, the whole cell is decoded as one value.
        if (separator == null) {
            return normalize(type, levelValue, throwOnNormalizeInputValueException);
        }

        return normalizeWithMatcherSeparator(type, separator, levelValue, throwOnNormalizeInputValueException);
    }

    private static String getMatcherSeparator(Matcher matcher) {
        if (matcher instanceof AbstractSetMatcher) {
            return Character.toString(((AbstractSetMatcher) matcher).getSeparator());
        }
        return null;
    }

    public static <T extends ValueHolder> String normalize(Type<T> type, String levelValue, boolean throwOnNormalizeInputValueException) {
        if (LevelConstants.ASTERISK.getValue().equals(levelValue)) {
            return levelValue;
        }

        if (type.getClass() == StringType.class) {
            return levelValue;
        }

        // Decoding and then encoding maps different spellings of the same value to one string.
        try {
            T decoded = type.decode(levelValue);
            return type.encode(decoded);
        } catch (RuntimeException e) {
            // The error is logged even when it is then rethrown.
            logError(levelValue, type);
            if (throwOnNormalizeInputValueException) {
                throw e;
            } else {
                return levelValue;
            }
        }
    }

    private static void logError(String levelValue, Type t) {
        String prettyTypeName = t.getClass().getSimpleName();
        log.error(String.format("failed to normalize cell value: '%s' of type: %s", levelValue, prettyTypeName));
    }

    private static <T extends ValueHolder> String normalizeWithMatcherSeparator(Type<T> type, String separator, String levelValue, boolean throwOnNormalizeInputValueException) {
        // Each piece is normalized on its own and rejoined with the same separator; an asterisk
        // piece stays as it is.
        return Arrays.stream(levelValue.split(separator))
                .map(lv -> normalize(type, lv, throwOnNormalizeInputValueException))
                .collect(Collectors.joining(separator));
    }
}
