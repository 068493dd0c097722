/*
 * Turns a between-matcher pattern into a RangeToken and memoizes it per pattern and type class in
 * a size-limited cache. Blank patterns and patterns without any separator are resolved here. The
 * rest go to the numeric separator for number and integer types, and to the basic separator
 * otherwise.
 */
package io.oblevik.runtime.engine.matchers;

import io.oblevik.runtime.engine.core.type.Type;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.engine.types.integer.IntegerType;
import io.oblevik.runtime.engine.types.number.NumberType;
import io.oblevik.runtime.helper.parser.LimitCache;

import org.apache.commons.lang3.StringUtils;

public class BetweenMatcherTokenSeparator {

    private static final int DEFAULT_CACHE_SIZE = 256;
    private static final String[] DEFAULT_SEPARATORS = new String[]{":", "-"};
    /**
     * Joined to ':-' so the cache-size-only constructor can reuse readSeparators, which splits it
     * back into ':' and '-'.
     */
    private static final String DEFAULT_SEPARATORS_JOINED = String.join("", DEFAULT_SEPARATORS);

    private final String[] separators;
    private final char firstSeparator;
    private final NumericTokenSeparator numericTokenSeparator;
    private final BasicTokenSeparator basicTokenSeparator;
    private final LimitCache<CacheKey, RangeToken> cache;

    public BetweenMatcherTokenSeparator(String separators, int cacheSize) {
        // Must run first, because the next three steps read this.separators.
        this.separators = readSeparators(separators);
        this.firstSeparator = resolveFirstSeparator();
        this.numericTokenSeparator = new NumericTokenSeparator(this.separators);
        this.basicTokenSeparator = new BasicTokenSeparator(this.separators);
        this.cache = new LimitCache<>("between-matcher", cacheSize);
    }

    public BetweenMatcherTokenSeparator(int cacheSize) {
        this(DEFAULT_SEPARATORS_JOINED, cacheSize);
    }

    public BetweenMatcherTokenSeparator(String separators) {
        this(separators, DEFAULT_CACHE_SIZE);
    }

    public BetweenMatcherTokenSeparator() {
        this(DEFAULT_CACHE_SIZE);
    }

    public <T extends ValueHolder> RangeToken separate(String pattern, Type<T> type) {
        CacheKey key = new CacheKey(pattern, type.getClass());
        RangeToken result = cache.get(key);
        if (result == null) {
            result = parse(pattern, type);
            cache.put(key, result);
        }

        return result;
    }

    LimitCache<CacheKey, RangeToken> cache() {
        return cache;
    }

    private RangeToken parse(String pattern, Type<?> type) {
        if (StringUtils.isBlank(pattern)) {
            // Null or blank patterns give an empty range tagged with the first separator.
            return new RangeToken("", "", firstSeparator);
        }
        if (!StringUtils.containsAny(pattern, separators)) {
            // Without any separator the trimmed pattern becomes the lower bound, so ' 5 ' gives
            // ('5', '').
            return new RangeToken(pattern.trim(), "", firstSeparator);
        }

        return getTokenSeparator(type).separate(pattern);
    }

    private char resolveFirstSeparator() {
        return separators[0].charAt(0);
    }

    private TokenSeparator getTokenSeparator(Type<?> type) {
        return (type instanceof NumberType || type instanceof IntegerType) ? numericTokenSeparator : basicTokenSeparator;
    }

    private String[] readSeparators(String separators) {
        // Each character of a non-blank string becomes one separator, so ';|' yields ';' and '|'.
        return (separators == null || separators.isBlank()) ? DEFAULT_SEPARATORS : separators.split("");
    }

    record CacheKey(String pattern, Class<?> clazz) {

        @Override
        public int hashCode() {
            // Hashing only the pattern agrees with the record's generated equals, which still
            // compares both pattern and class, so one pattern under two type classes stays two
            // entries.
            return pattern != null ? pattern.hashCode() : 0;
        }

    }

}
