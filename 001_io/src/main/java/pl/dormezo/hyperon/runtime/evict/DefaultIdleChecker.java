/*
 * Decides idle eviction by adding a fixed timeout to a prepared parameter's last access time and
 * comparing the sum with the time from a pluggable clock. The shorter constructors chain down to
 * the two-argument one and default the clock to a SystemClock.
 */
package pl.dormezo.hyperon.runtime.evict;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.core.prepared.PreparedParameter;

import pl.dormezo.hyperon.runtime.utils.Clock;
import pl.dormezo.hyperon.runtime.utils.SystemClock;

public class DefaultIdleChecker implements IdleChecker {

    private static final Logger log = LoggerFactory.getLogger(DefaultIdleChecker.class);

    private final long maxIdleMillis;
    private final Clock clock;

    public DefaultIdleChecker(long maxIdleMillis, Clock clock) {
        this.maxIdleMillis = maxIdleMillis;
        this.clock = clock;
    }

    public DefaultIdleChecker(long maxIdleMillis) {
        this(maxIdleMillis, new SystemClock());
    }

    public DefaultIdleChecker(Duration duration) {
        // Duration.toMillis drops any sub-millisecond part of the timeout.
        this(duration.toMillis());
    }

    @Override
    public long clockTime() {
        return clock.getTime();
    }

    @Override
    public boolean idleTimeExceeded(PreparedParameter pp) {

        // The comparison is strict. With lastAccess 1000 and maxIdle 500, a clock reading of 1500
        // gives false and 1501 gives true.
        return pp.getLastAccess() + maxIdleMillis < clockTime();
    }

    public Duration getIdleTimeout() {
        return Duration.ofMillis(maxIdleMillis);
    }

    @Override
    public String toString() {
        return "DefaultIdleChecker[timeout=" + getIdleTimeout() + ", clock=" + clock + "]";
    }
}
