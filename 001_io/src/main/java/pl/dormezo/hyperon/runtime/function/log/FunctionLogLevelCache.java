package pl.dormezo.hyperon.runtime.function.log;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import pl.dormezo.hyperon.runtime.utils.Clock;
import pl.dormezo.hyperon.runtime.utils.SystemClock;

/**
 * Contains functions' log levels retrieved from System parameters.
 * It is initialized empty and filled with {@code put()} calls.
 * The entries are being cached and can timeout.
 */
public class FunctionLogLevelCache {

    public static final Duration DEFAULT_TTL = Duration.ofSeconds(30);

    private final Map<String, CacheValue> map = new ConcurrentHashMap<>();
    private final long ttl;
    private final Clock clock;

    public FunctionLogLevelCache(Duration ttl, Clock clock) {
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
     * Get function's log level from cache or null if not found.
     */
    public FunctionLogLevel get(String code) {
        CacheValue value = map.get(key(code));
        return value != null && isNotExpired(value) ? value.logLevel : null;
    }

    /**
     * Put function's log level into cache.
     */
    public void put(String code, FunctionLogLevel logLevel) {
        map.put(key(code), new CacheValue(logLevel, clock));
    }

    private boolean isExpired(CacheValue value) {
        return (clock.getTime() - value.cachedAt) > ttl;
    }

    private boolean isNotExpired(CacheValue value) {
        return !isExpired(value);
    }

    /**
     * Get the function code as key, or "&lt;null&gt;" for a null code.
     */
    private String key(String code) {
        return code != null ? code : "<null>";
    }

    private static class CacheValue {
        private final FunctionLogLevel logLevel;
        private final long cachedAt;

        private CacheValue(FunctionLogLevel logLevel, Clock clock) {
            this.logLevel = logLevel;
            this.cachedAt = clock.getTime();
        }
    }

    @Override
    public String toString() {
        return "FunctionLogLevelCache[ttl=" + ttl + "]";
    }
}
