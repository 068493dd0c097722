/*
 * Stat keyed by AttributeKey; its copy constructor accepts any stat with that key type and serves
 * as AttributeProfiler's copy factory.
 */
package io.oblevik.runtime.profiler.attribute;

import io.oblevik.runtime.profiler.AbstractProfilerStat;

public class AttributeStat extends AbstractProfilerStat<AttributeKey> {
    public AttributeStat(AttributeKey key) {
        super(key);
    }

    public AttributeStat(AbstractProfilerStat<AttributeKey> source) {
        super(source);
    }
}
