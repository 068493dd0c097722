/*
 * Profiler keyed by AttributeKey, with 64 buckets by default. All null keys are recorded under one
 * shared AttributeKey instance, and summaries are sorted by each key's toString.
 */
package io.oblevik.runtime.profiler.attribute;

import io.oblevik.runtime.profiler.AbstractProfiler;

import java.util.Comparator;
import java.util.function.Function;

public class AttributeProfiler extends AbstractProfiler<AttributeKey, AttributeStat> {
    private static final AttributeKey NULL_KEY = new AttributeKey();
    private static final int DEFAULT_BUCKET_COUNT = 64;

    public AttributeProfiler(int bucketCount) {
        super(bucketCount);
    }

    public AttributeProfiler() {
        this(DEFAULT_BUCKET_COUNT);
    }

    @Override
    public Comparator<AttributeStat> getComparator() {
        // Keys are compared as strings, so two keys with the same toString output compare as equal
        // and keep their list order, because List.sort is stable.
        return Comparator.comparing(o -> o.getKey().toString());
    }

    @Override
    public AttributeKey getNullKey() {
        return NULL_KEY;
    }

    @Override
    public Function<AttributeStat, AttributeStat> getStatsSupplier() {
        return AttributeStat::new;
    }

    @Override
    public Function<AttributeKey, AttributeStat> getKeyStatsSupplier() {
        return AttributeStat::new;
    }
}
