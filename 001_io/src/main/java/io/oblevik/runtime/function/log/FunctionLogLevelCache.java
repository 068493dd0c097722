/*
 * Keeps resolved log levels per function code for a fixed time, in a ConcurrentHashMap shared
 * across threads. put stamps each entry with the clock's time, and get returns the entry only
 * while it is young enough. Expired entries are never removed, only ignored until the next put for
 * that code replaces them.
 */
package io.oblevik.runtime.function.log;

import io.oblevik.runtime.utils.Clock;
import io.oblevik.runtime.utils.SystemClock;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FunctionLogLevelCache {

    public static final Duration DEFAULT_TTL = Duration.ofSeconds(30);

    private final Map<String, CacheValue> map;
    private final long ttl;
    private final Clock clock;

    public FunctionLogLevelCache(Duration ttl, Clock clock) {
        this.map = new ConcurrentHashMap<>();
        // Stored in milliseconds and compared with differences of clock.getTime(), so the clock
        // must count milliseconds.
        this.ttl = ttl.toMillis();
        this.clock = clock;
    }

    public FunctionLogLevelCache(Duration ttl) {
        this(ttl, new SystemClock());
    }

    public FunctionLogLevelCache() {
        this(DEFAULT_TTL);
    }

    /**
     * Null means a miss or an expired entry; e.g. with ttl 30000 and cachedAt 1000, the level is
     * returned at 31000 and null at 31001.
     */
    public FunctionLogLevel get(String code) {
        CacheValue value = map.get(key(code));
        return value != null && isNotExpired(value)
                ? value.value
                : null;
    }

    public void put(String code, FunctionLogLevel logLevel) {
        map.put(key(code), new CacheValue(logLevel, clock));
    }

    private boolean isExpired(CacheValue value) {
        return clock.getTime() - value.cachedAt > ttl;
    }

    private boolean isNotExpired(CacheValue value) {
        return !isExpired(value);
    }

    /**
     * ConcurrentHashMap rejects null keys, so a null code is stored under a placeholder string.
     */
    private String key(String code) {
        return code != null ? code : "<null>";
    }

    private static class CacheValue {

        private final FunctionLogLevel value;
        private final long cachedAt;

        private CacheValue(FunctionLogLevel value, Clock clock) {
            this.value = value;
            this.cachedAt = clock.getTime();
        }

    }

    @Override
    public String toString() {
        return "FunctionLogLevelCache[ttl=" + ttl + "]";
    }

}
