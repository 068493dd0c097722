package io.oblevik.runtime.engine.types.date;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * SimpleDateFormat is not thread safe, so this class keeps one instance per pattern and thread,
 * which prevents multiple, unneeded creation of DF classes.
 */
public abstract class SimpleDateFormatPool {

    /**
     * One instance per thread and pattern, created on first request and kept for the thread's
     * lifetime.
     */
    private static ThreadLocal<Map<String,SimpleDateFormat>> pool = ThreadLocal.withInitial(HashMap::new);

    private SimpleDateFormatPool() {
        throw new UnsupportedOperationException("util class");
    }

    public static SimpleDateFormat get(String pattern) {
        Map<String, SimpleDateFormat> map = SimpleDateFormatPool.pool.get();
        return map.computeIfAbsent(pattern, key -> {
            SimpleDateFormat sdf = new SimpleDateFormat(key);
            // Non-lenient, so out-of-range fields such as month 13 are rejected instead of rolled
            // into the next year.
            sdf.setLenient(false);
            return sdf;
        });
    }
}
