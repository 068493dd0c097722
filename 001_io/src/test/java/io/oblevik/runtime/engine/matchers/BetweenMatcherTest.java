/*
 * Checks BetweenMatcher over number, integer and date types for three pairs of bound flags. As the
 * rows show, the first constructor flag makes the lower bound inclusive and the second makes the
 * upper bound inclusive.
 */
package io.oblevik.runtime.engine.matchers;

import io.oblevik.runtime.engine.types.date.DateType;
import io.oblevik.runtime.engine.types.integer.IntegerType;
import io.oblevik.runtime.engine.types.number.NumberType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.assertj.core.api.Assertions.assertThat;

class BetweenMatcherTest {

    private final BetweenMatcherTokenSeparator separator = new BetweenMatcherTokenSeparator();

    /**
     * Worked example: 10 in 10-20 fails only with an exclusive lower bound, and 20 fails only with
     * an exclusive upper bound. "-10 - -5" puts spaces around the separating minus. "10-" and
     * ":20" leave one side open, "*" and an empty pattern match any value, and dates use ':'
     * because their text contains '-'.
     */
    @ParameterizedTest(name = "{0} {1} in [{2}]: ii={3} ie={4} ei={5}")
    @CsvSource(delimiter = '|', value = {
            "number | 10   | 10-20      | true  | true  | false",
            "number | 20   | 10-20      | true  | false | true",
            "number | 15.5 | 10-20      | true  | true  | true",
            "number | 9.99 | 10-20      | false | false | false",
            "number | -5   | -10 - -5   | true  | false | true",
            "integer| 100  | 10-        | true  | true  | true",
            "integer| 20   | :20        | true  | false | true",
            "integer| 7    | *          | true  | true  | true",
            "integer| 7    | ''         | true  | true  | true",
            "date   | 2024-12-31 | 2024-01-01:2024-12-31 | true | false | true",
            "date   | 2025-01-01 | 2024-01-01:2024-12-31 | false | false | false"})
    void matchesInclusiveAndExclusiveBounds(String typeName, String value, String pattern, boolean ii, boolean ie, boolean ei) {
        // Every other name, which here is only date, falls to DateType.
        var type = switch (typeName) {
            case "number" -> new NumberType();
            case "integer" -> new IntegerType();
            default -> new DateType();
        };
        assertThat(new BetweenMatcher(true, true, separator).matches(value, pattern, type)).isEqualTo(ii);
        assertThat(new BetweenMatcher(true, false, separator).matches(value, pattern, type)).isEqualTo(ie);
        assertThat(new BetweenMatcher(false, true, separator).matches(value, pattern, type)).isEqualTo(ei);
    }

    @Test
    void noValueMatchesOnlyTheAsterisk() {
        BetweenMatcher matcher = new BetweenMatcher(true, true, separator);
        assertThat(matcher.matches(null, "10-20", new NumberType())).isFalse();
        // A blank value does not match the empty pattern, even though that pattern matches 7; only
        // "*" accepts a missing value.
        assertThat(matcher.matches(" ", "", new NumberType())).isFalse();
        assertThat(matcher.matches(null, "*", new NumberType())).isTrue();
    }
}
