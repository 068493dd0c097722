/*
 * Decides whether a value lies within a range pattern. The configured separator splits the pattern
 * into lower and upper bound texts. The value and each non-blank bound are decoded with the same
 * type and compared through ValueHolder.compareTo, and the constructor flags make each bound
 * inclusive or exclusive.
 */
package io.oblevik.runtime.engine.matchers;

import io.oblevik.runtime.engine.core.matcher.Matcher;
import io.oblevik.runtime.engine.core.type.Type;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.engine.util.EngineUtil;

import lombok.RequiredArgsConstructor;

/**
 * Matches a value against a range pattern such as "10-20" or "2024-01-01:2024-12-31"; an empty bound
 * is open, and each bound is inclusive or exclusive as configured.
 */
@RequiredArgsConstructor
public class BetweenMatcher implements Matcher {

    private final boolean lowerInclusive;

    private final boolean upperInclusive;

    private final BetweenMatcherTokenSeparator separator;

    @Override
    public <T extends ValueHolder> boolean matches(String value, String pattern, Type<T> type) {
        // The asterisk check comes first, so it matches even a blank value.
        if (TokenSeparator.ASTERISK.equals(pattern)) {
            return true;
        }
        if (!EngineUtil.hasText(value)) {
            return false;
        }
        // Traced with bounds "10" and "20" and an exclusive upper bound: value "20" compares equal
        // to the upper bound, cmp is 0, and the match fails.
        RangeToken range = separator.separate(pattern, type);
        ValueHolder holder = type.decode(value);
        return fitsLower(range.getLower(), holder, type) && fitsUpper(range.getUpper(), holder, type);
    }

    private boolean fitsLower(String lower, ValueHolder holder, Type<?> type) {
        if (!EngineUtil.hasText(lower)) {
            return true;
        }
        // The bound is compared against the value, so cmp <= 0 means lower <= value.
        int cmp = type.decode(lower).compareTo(holder);
        return lowerInclusive ? cmp <= 0 : cmp < 0;
    }

    private boolean fitsUpper(String upper, ValueHolder holder, Type<?> type) {
        if (!EngineUtil.hasText(upper)) {
            return true;
        }
        int cmp = holder.compareTo(type.decode(upper));
        return upperInclusive ? cmp <= 0 : cmp < 0;
    }
}
