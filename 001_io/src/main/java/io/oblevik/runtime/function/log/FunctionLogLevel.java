/*
 * Logging thresholds for functions, each holding the set of slf4j levels it allows: OFF allows
 * none, TRACE allows all five.
 */
package io.oblevik.runtime.function.log;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.slf4j.event.Level;

public enum FunctionLogLevel {

    OFF,
    ERROR(Level.ERROR),
    WARN(Level.ERROR, Level.WARN),
    INFO(Level.ERROR, Level.WARN, Level.INFO),
    DEBUG(Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG),
    TRACE(Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG, Level.TRACE);

    private static final FunctionLogLevel DEFAULT_LOG_LEVEL = INFO;

    private final Set<Level> levels;

    /**
     * EnumSet.copyOf rejects an empty collection, so OFF takes the empty-set branch; every other
     * set holds its own level and every more severe one.
     */
    private FunctionLogLevel(Level... levels) {
        if (levels.length > 0) {
            this.levels = Collections.unmodifiableSet(EnumSet.copyOf(Arrays.asList(levels)));
        } else {
            this.levels = Collections.emptySet();
        }
    }

    public static FunctionLogLevel getDefault() {
        return DEFAULT_LOG_LEVEL;
    }

    /**
     * Null yields the INFO default; other text must match a constant name exactly, case included,
     * or valueOf throws IllegalArgumentException.
     */
    public static FunctionLogLevel ofNullable(String rawLogLevel) {
        return rawLogLevel == null ? getDefault() : valueOf(rawLogLevel);
    }

    public Set<Level> getLevels() {
        return levels;
    }

}
