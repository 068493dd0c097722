/*
 * Guards one key-to-stat map with a lock, so several threads can record into it and readers get
 * copies instead of the live stats.
 */
package io.oblevik.runtime.profiler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.function.Predicate;

public class ProfilerBucket<T, S extends AbstractProfilerStat<T>> {

    private final Map<T, S> map = new HashMap<>();
    private final Lock lock = new ReentrantLock();

    /**
     * The factory runs only the first time this bucket sees a key; later calls update the same
     * stat under the lock.
     */
    public void addTime(T key, long time, Function<T, S> keyStatSupplier) {
        try {
            lock();
            S stat = map.get(key);
            if (stat == null) {
                stat = keyStatSupplier.apply(key);
                this.map.put(key, stat);
            }
            stat.addTime(time);
        } finally {
            unlock();
        }
    }

    public S getStat(T key, Function<S, S> copier) {
        try {
            lock();
            S stat = map.get(key);
            // Returns null, not an empty stat, when the key is absent; AbstractProfiler filters
            // these nulls out.
            return stat != null ? copier.apply(stat) : null;
        } finally {
            unlock();
        }
    }

    public List<S> getStats(Function<S, S> copier) {
        try {
            lock();
            // getStat takes the lock again while this method already holds it, which works because
            // ReentrantLock lets the owning thread reenter. toList consumes the stream before
            // finally unlocks, and the list it returns is unmodifiable.
            return map.keySet().stream()
                    .map(key -> getStat(key, copier)).toList();
        } finally {
            unlock();
        }
    }

    public void clear() {
        try {
            lock();
            map.clear();
        } finally {
            unlock();
        }
    }

    public void clear(Predicate<T> predicate) {
        try {
            lock();
            map.entrySet().removeIf(entry -> predicate.test(entry.getKey()));
        } finally {
            unlock();
        }
    }

    private void lock() {
        lock.lock();
    }

    private void unlock() {
        lock.unlock();
    }
}
