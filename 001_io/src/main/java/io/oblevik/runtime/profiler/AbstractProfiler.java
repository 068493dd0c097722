/*
 * Collects timings per key across threads by spreading them over a fixed set of locked buckets,
 * chosen by thread id, and merges the buckets on read. addTime routes a duration to the calling
 * thread's bucket. getStat and getStatistics copy each bucket's stats and sum them into fresh
 * stats, and printSummary formats the merged list. Subclasses supply the null key, the sort order
 * and two factories: one builds an empty stat for a key, the other copies an existing stat.
 */
package io.oblevik.runtime.profiler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

public abstract class AbstractProfiler<T, S extends AbstractProfilerStat<T>> {

    private final List<ProfilerBucket<T, S>> buckets;
    private final int bucketCount;

    /**
     * A bucket count of zero makes every later addTime fail with ArithmeticException in the
     * modulo, and a negative count is rejected by the ArrayList constructor.
     */
    protected AbstractProfiler(int bucketCount) {
        this.bucketCount = bucketCount;
        this.buckets = new ArrayList<>(bucketCount);
        for (int i = 0; i < bucketCount; ++i) {
            this.buckets.add(new ProfilerBucket<>());
        }
    }

    public void addTime(T key, long time) {
        if (key == null) {
            key = getNullKey();
        }
        getBucket().addTime(key, time, getKeyStatsSupplier());
    }

    /**
     * The time is t2 minus t1, so callers pass the start first and then the end; the reverse order
     * records a negative time.
     */
    public void addTime(T key, long t1, long t2) {
        addTime(key, t2-t1);
    }

    private ProfilerBucket<T, S> getBucket() {
        long tid = Thread.currentThread().getId();
        // Example: thread id 70 with 64 buckets uses index 6. Threads whose ids leave the same
        // remainder share one bucket and its lock.
        int ix = (int)(tid % bucketCount);
        return buckets.get(ix);
    }

    public void clear() {
        buckets.forEach(ProfilerBucket::clear);
    }

    public void clear(Predicate<T> predicate) {
        buckets.forEach(bucket -> bucket.clear(predicate));
    }

    public S getStat(T key) {
        // Starts from an empty stat and adds copies, so the result never aliases live bucket data.
        // With no timings it has count 0 and min Long.MAX_VALUE. A null key reads the stat that
        // addTime folded null keys into.
        final var result = getKeyStatsSupplier().apply(key);
        buckets.stream()
                .map(bucket -> bucket.getStat(key != null ? key : getNullKey(), getStatsSupplier()))
                .filter(Objects::nonNull)
                .forEach(result::add);
        return result;
    }

    public String printSummary() {
        return printSummary("Profiler summary");
    }

    public String printSummary(String title) {
        final List<S> stats = getStatistics();
        return printSummary(stats, title);
    }

    public String printSummary(List<S> statistics, String title) {
        return ProfilerHelper.printSummary(statistics, title);
    }

    public List<S> getStatistics() {
        final var stats = getStats();

        return sort(stats);
    }

    private List<S> getStats() {
        final Map<T, S> resultMap = new HashMap<>();
        buckets.forEach(b -> addBucketToResult(b, resultMap));

        return new ArrayList<>(resultMap.values());
    }

    /**
     * Each key gets one fresh stat from the key factory, and every bucket's copy for that key is
     * added into it, so a key timed on several threads appears once in the result.
     */
    private void addBucketToResult(ProfilerBucket<T, S> bucket, Map<T, S> resultMap) {
        bucket.getStats(getStatsSupplier())
                .forEach(stat -> resultMap.computeIfAbsent(stat.getKey(), k -> getKeyStatsSupplier().apply(k))
                        .add(stat));
    }

    /**
     * Sorts the given list in place and returns that same list, so the list must be modifiable;
     * getStats hands over a new ArrayList for this reason.
     */
    public List<S> sort(List<S> stats) {

        stats.sort(getComparator());

        return stats;
    }

    public abstract Comparator<S> getComparator();

    public abstract T getNullKey();

    public abstract Function<S, S> getStatsSupplier();

    public abstract Function<T, S> getKeyStatsSupplier();
}
