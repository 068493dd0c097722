/*
 * Holds one key's sample count, total, minimum and maximum time, updated one sample at a time or
 * by merging another stat; it has no locking of its own.
 */
package io.oblevik.runtime.profiler;

import lombok.Getter;

@Getter
public abstract class AbstractProfilerStat<T> {
    private final T key;
    private long count;
    private long totalTime;
    /**
     * An empty stat keeps min at Long.MAX_VALUE and max at -1, so the first sample sets both and
     * merging an empty stat changes neither.
     */
    private long minTime = Long.MAX_VALUE;
    private long maxTime = -1;

    public AbstractProfilerStat(T key) {
        this.key = key;
    }

    public AbstractProfilerStat(AbstractProfilerStat<T> source) {
        this.key = source.getKey();
        this.count = source.getCount();
        this.totalTime = source.getTotalTime();
        this.minTime = source.getMinTime();
        this.maxTime = source.getMaxTime();
    }

    public void addTime(long t) {
        ++count;
        totalTime += t;
        if (t < minTime) {
            minTime = t;
        }
        if (t > maxTime) {
            maxTime = t;
        }
    }

    /**
     * With count 0 this divides 0.0 by 0 and returns NaN.
     */
    public double getAvgTime() {
        return ((double)totalTime) / count;
    }

    /**
     * Example: count 2, total 30, min 10, max 20 merged with count 1, total 5, min 5, max 5 gives
     * 3, 35, 5 and 20.
     */
    public void add(AbstractProfilerStat<T> stat) {
        count += stat.count;
        totalTime += stat.totalTime;
        maxTime = Math.max(maxTime, stat.maxTime);
        minTime = Math.min(minTime, stat.minTime);
    }

    @Override
    public String toString() {
        return "[count="+count+", total="+totalTime+", avg="+((double)totalTime/count)+", min="+minTime+", max="+maxTime+"]";
    }
}
