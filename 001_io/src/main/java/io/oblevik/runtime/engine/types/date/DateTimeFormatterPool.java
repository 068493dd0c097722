/*
 * Caches DateTimeFormatter instances by pattern in a per-thread HashMap, so each pattern is
 * compiled once per thread. An invalid pattern throws IllegalArgumentException from ofPattern and
 * leaves no entry behind.
 */
package io.oblevik.runtime.engine.types.date;

import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class DateTimeFormatterPool {

    private static final ThreadLocal<Map<String,DateTimeFormatter>> POOL = ThreadLocal.withInitial(HashMap::new);

    public static DateTimeFormatter ofPattern(String pattern) {
        Map<String,DateTimeFormatter> map = POOL.get();
        return map.computeIfAbsent(pattern, DateTimeFormatter::ofPattern);
    }

}
