/*
 * Splits text on one separator character, trims each token and memoizes the token array per input
 * string in its own LimitCache. While the cache is open, tokens are interned and the array is
 * stored. Once it closes, splits are computed fresh with no interning.
 */
package io.oblevik.runtime.helper.parser;

import io.oblevik.runtime.engine.util.EngineUtil;

public class CachingSplitter {

    private final char separator;
    private final LimitCache<String, String[]> cache;

    public CachingSplitter(char separator, int maxSize) {
        this.separator = separator;
        cache = new LimitCache<>("splitter", maxSize);
    }

    public CachingSplitter(char separator) {
        this.separator = separator;
        cache = new LimitCache<>("splitter");
    }

    public void setCacheSize(int maxSize) {
        cache.setMaxSize(maxSize);
    }

    public String[] split(String text) {
        String[] tokens = cache.get(text);
        if (tokens == null) {
            // The open state is read once before splitting, so interning and storing follow the
            // same decision even if another thread closes the cache meanwhile.
            boolean put = cache.isOpen();
            tokens = EngineUtil.split(text, separator);
            for (int i = 0; i < tokens.length; i++) {
                tokens[i] = tokens[i].trim();
                if (put) {
                    tokens[i] = tokens[i].intern();
                }
            }

            if (put) {
                cache.put(text, tokens);
            }
        }
        return tokens;
    }

    public char separator() {
        return separator;
    }

    LimitCache<String, String[]> cache() {
        return cache;
    }
}
