/*
 * Extends the watcher timings with a lifespan for cached tree versions, which DomainRuntimeWatcher
 * reads on each pass. The lifespan defaults to 24 hours. All setters return this, typed as
 * DomainWatcherConfig, so the timing and lifespan calls can be chained in any order.
 */
package io.oblevik.runtime.sync;

import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalUnit;

/**
 * Domain watcher configuration.
 */
public class DomainWatcherConfig extends WatcherConfig {

    public static final int DEFAULT_LIFESPAN_IN_CACHE_VALUE = 24;
    public static final ChronoUnit DEFAULT_LIFESPAN_IN_CACHE_UNIT = ChronoUnit.HOURS;

    /**
     * Amount and unit are stored apart and used together, e.g. 24 with HOURS means one day.
     */
    private int treeLifespanTime = DEFAULT_LIFESPAN_IN_CACHE_VALUE;
    private TemporalUnit treeLifespanTimeUnit = DEFAULT_LIFESPAN_IN_CACHE_UNIT;

    public DomainWatcherConfig() {
    }

    public DomainWatcherConfig(int watcherStartDelaySeconds, int watcherPauseSeconds, int watcherErrorPauseSeconds) {
        super(watcherStartDelaySeconds, watcherPauseSeconds, watcherErrorPauseSeconds);
    }

    /**
     * Sets the lifespan of cached tree versions before they are invalidated.
     *
     * @param invalidate lifespan amount
     * @param timeUnit   lifespan unit
     * @return this configuration
     */
    public DomainWatcherConfig invalidate(int invalidate, TemporalUnit timeUnit) {
        // No check is made here; the amount and unit are passed on as given.
        this.treeLifespanTime = invalidate;
        this.treeLifespanTimeUnit = timeUnit;
        return this;
    }

    /**
     * Returns the subtype so a chain such as new DomainWatcherConfig().delay(5).invalidate(2,
     * ChronoUnit.HOURS) compiles without a cast.
     */
    @Override
    public DomainWatcherConfig delay(int startDelaySeconds) {
        super.delay(startDelaySeconds);
        return this;
    }

    @Override
    public DomainWatcherConfig pause(int pauseSeconds) {
        super.pause(pauseSeconds);
        return this;
    }

    @Override
    public DomainWatcherConfig error(int errorSeconds) {
        super.error(errorSeconds);
        return this;
    }

    /**
     * Package-private; read by DomainRuntimeWatcher in the same package.
     */
    int getTreeLifespanTime() {
        return treeLifespanTime;
    }

    TemporalUnit getTreeLifespanTimeUnit() {
        return treeLifespanTimeUnit;
    }

    @Override
    public String toString() {
        return super.toString() + ", treeLifespanTime:" + treeLifespanTime + " " + treeLifespanTimeUnit;
    }
}
