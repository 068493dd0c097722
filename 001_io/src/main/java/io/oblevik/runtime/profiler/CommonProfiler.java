/*
 * Profiler keyed by strings, with 64 buckets by default; null keys are recorded as "(null)" and
 * summaries are sorted by key in natural string order.
 */
package io.oblevik.runtime.profiler;

import java.util.Comparator;
import java.util.function.Function;

public class CommonProfiler extends AbstractProfiler<String, ProfilerStat> {

    private static final String NULL_KEY = "(null)";
    private static final int DEFAULT_BUCKET_COUNT = 64;

    public CommonProfiler(int bucketCount) {
        super(bucketCount);
    }

    public CommonProfiler() {
        this(DEFAULT_BUCKET_COUNT);
    }

    @Override
    public Comparator<ProfilerStat> getComparator() {
        return Comparator.comparing(ProfilerStat::getKey);
    }

    @Override
    public String getNullKey() {
        return NULL_KEY;
    }

    @Override
    public Function<ProfilerStat, ProfilerStat> getStatsSupplier() {
        return ProfilerStat::new;
    }

    @Override
    public Function<String, ProfilerStat> getKeyStatsSupplier() {
        return ProfilerStat::new;
    }

    /**
     * Every part is followed by a colon, so key("db", 3) gives "db:3:". A null part appends
     * "null", and no parts give an empty string.
     */
    public String key(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part: parts) {
            sb.append(part).append(':');
        }
        return sb.toString();
    }
}
