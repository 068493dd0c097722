/*
 * Prefetch strategy over a fixed list given at construction; the list is kept by reference, not
 * copied.
 */
package io.oblevik.runtime.prefetch;

import java.util.List;

public class SimplePrefetchStrategy extends AbstractPrefetchStrategy {

    private final List<String> codes;

    public SimplePrefetchStrategy(Initializer initializer, List<String> codes) {
        super(initializer);
        this.codes = codes;
    }

    @Override
    protected List<String> getCodes() {
        return codes;
    }
}
