/*
 * Accumulates the count, total, minimum and maximum of the times recorded for one key. The copy
 * constructor takes all five fields, so a copy does not change when the source gets more times.
 */
package pl.dormezo.hyperon.runtime.profiler;

/**
 * Abstract profiler stat class.
 * @param <T> statistics key class.
 */
public abstract class AbstractProfilerStat<T> {

    private T key;

    private long count;

    private long totalTime;

    /**
     * Starting min at Long.MAX_VALUE and max at -1 lets the first added time replace both; before
     * any time is added they still hold these values.
     */
    private long minTime = Long.MAX_VALUE;

    private long maxTime = -1L;

    /**
     * Key based constructor.
     * @param key profiler key
     */
    public AbstractProfilerStat(T key) {
        this.key = key;
    }

    /**
     * Copy constructor.
     *
     * @param source source to copy.
     */
    public AbstractProfilerStat(AbstractProfilerStat<T> source) {
        this.key = source.getKey();
        this.count = source.getCount();
        this.totalTime = source.getTotalTime();
        this.minTime = source.getMinTime();
        this.maxTime = source.getMaxTime();
    }

    /**
     * Add time in millis.
     *
     * @param t time in millis
     */
    public void addTime(final long t) {
        // E.g. adding 40 then 10 gives count 2, total 50, min 10, max 40.
        count++;
        totalTime += t;
        if (t < minTime) {
            minTime = t;
        }
        if (t > maxTime) {
            maxTime = t;
        }
    }

    public double getAvgTime() {
        // With count 0 this is 0.0 divided by 0, which yields NaN instead of throwing.
        return ((double) totalTime) / count;
    }

    /**
     * Lowers only the total; count, min and max stay, so the average falls, e.g. total 300 over 3
     * less 60 gives avg 80.
     */
    public void subTotal(final long amount) {
        totalTime -= amount;
    }

    @Override
    public String toString() {
        return "[count=" + count + ", total=" + totalTime + ", avg=" + (double) totalTime / count + ", min=" + minTime
                + ", max=" + maxTime + "]";
    }

    public T getKey() {
        return key;
    }

    public long getCount() {
        return count;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public long getMinTime() {
        return minTime;
    }

    public long getMaxTime() {
        return maxTime;
    }
}
