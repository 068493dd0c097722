/*
 * Collects timing statistics per key in a map, creating a stat through getKeyStatsSupplier the
 * first time a key is seen and adding each measured time to it. A null key is replaced by
 * getNullKey, so all null keys share one entry. Readers receive copies made by getStatsSupplier,
 * not the stored objects, sorted with getComparator and rendered by ProfilerHelper. Updates,
 * clearing and copying all lock the profiler instance.
 */
package pl.dormezo.hyperon.runtime.profiler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/**
 * Abstract profiler.
 */
public abstract class AbstractProfiler<T, S extends AbstractProfilerStat<T>> {

    private static final int INITIAL_CAPACITY = 128;

    protected Map<T, S> map = new HashMap<>(INITIAL_CAPACITY);


    public synchronized void addTime(final T key, final long time) {
        final T _key = key != null ? key : getNullKey();
        S stat = map.get(_key);
        if (Objects.isNull(stat)) {
            // First time for this key: the subclass factory builds the stat and it is stored, so
            // later calls add to the same object.
            stat = getKeyStatsSupplier().apply(_key);
            map.put(_key, stat);
        }
        stat.addTime(time);
    }


    public synchronized void addTime(final T key, final long t1, final long t2) {
        // Elapsed time is end minus start, e.g. t1=1000 and t2=1250 record 250; swapped arguments
        // record -250.
        this.addTime(key, t2 - t1);
    }

    public synchronized void clear() {
        map.clear();
    }

    public synchronized S getStat(final T key) {
        final S stat = map.get(key != null ? key : getNullKey());
        // Returns a copy, or null when no time was ever recorded for the key.
        return stat != null ? getStatsSupplier().apply(stat) : null;

    }

    public synchronized String printSummary() {
        return printSummary("Profiler summary");
    }

    public String printSummary(final String title) {
        List<S> stats = getStatistics();
        return printSummary(stats, title);
    }

    public String printSummary(final List<S> statistics, final String title) {
        return ProfilerHelper.printSummary(statistics, title);
    }


    public List<S> getStatistics() {
        // Copies are taken under the lock; sorting then runs on this private list without it.
        var stats = getStats();
        return sort(stats);
    }

    private synchronized List<S> getStats() {
        var list = new ArrayList<S>(map.size());
        for (final S stat : map.values()) {
            list.add(getStatsSupplier().apply(stat));
        }
        return list;
    }

    public List<S> sort(List<S> stats) {
        // Sorts the given list in place and returns that same list.
        stats.sort(getComparator());
        return stats;
    }

    public abstract Comparator<S> getComparator();

    public abstract T getNullKey();

    public abstract Function<S, S> getStatsSupplier();

    public abstract Function<T, S> getKeyStatsSupplier();


}
