/*
 * Bundles the default timing settings for the runtime's watchers into one mutable object: a
 * WatcherConfig per watcher kind, plus a DomainWatcherConfig for domain objects. Each field starts
 * from the constants below and can be replaced through its Lombok setter. The param, function,
 * version, profile, user region version and domain watchers share the default delay, pause and
 * recovery values. The refresh and schedule watchers use their own set, and the dev-mode watcher
 * differs only in its pause.
 */
package io.oblevik.runtime.core;

import io.oblevik.runtime.sync.DomainWatcherConfig;
import io.oblevik.runtime.sync.WatcherConfig;

import java.time.temporal.ChronoUnit;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class WatchersConfig {

    public static final int WATCHER_DEFAULT_START_DELAY = 10;
    public static final int WATCHER_DEFAULT_PAUSE = 3;
    public static final int WATCHER_DEFAULT_RECOVERY = 30;

    /**
     * Applied only to paramWatcherConfig through force; no other watcher sets it.
     */
    public static final int WATCHER_DEFAULT_PARAM_FORCE = 60;

    public static final int REFRESH_WATCHER_DEFAULT_START_DELAY = 15;
    public static final int REFRESH_WATCHER_DEFAULT_PAUSE = 10;
    public static final int REFRESH_WATCHER_DEFAULT_RECOVERY = 30;

    /**
     * The schedule watcher keeps the refresh delay and recovery values and takes only its pause
     * from here; both pauses are 10.
     */
    public static final int SCHEDULE_WATCHER_DEFAULT_PAUSE = 10;

    public static final int DOMAIN_WATCHER_INVALIDATE_TIME = 24;
    /**
     * Taken from DomainWatcherConfig's default cache lifespan unit, so the 24 above is counted in
     * that unit.
     */
    public static final ChronoUnit DOMAIN_WATCHER_INVALIDATE_TIME_UNIT = DomainWatcherConfig.DEFAULT_LIFESPAN_IN_CACHE_UNIT;

    public static final int DEV_MODE_WATCHER_PAUSE = 1;

    private WatcherConfig paramWatcherConfig = new WatcherConfig()
            .delay(WatchersConfig.WATCHER_DEFAULT_START_DELAY)
            .pause(WatchersConfig.WATCHER_DEFAULT_PAUSE)
            .error(WatchersConfig.WATCHER_DEFAULT_RECOVERY)
            .force(WatchersConfig.WATCHER_DEFAULT_PARAM_FORCE);
    private WatcherConfig functionWatcherConfig = new WatcherConfig()
            .delay(WatchersConfig.WATCHER_DEFAULT_START_DELAY)
            .pause(WatchersConfig.WATCHER_DEFAULT_PAUSE)
            .error(WatchersConfig.WATCHER_DEFAULT_RECOVERY);
    private WatcherConfig versionWatcherConfig = new WatcherConfig()
            .delay(WatchersConfig.WATCHER_DEFAULT_START_DELAY)
            .pause(WatchersConfig.WATCHER_DEFAULT_PAUSE)
            .error(WatchersConfig.WATCHER_DEFAULT_RECOVERY);
    private WatcherConfig profileWatcherConfig = new WatcherConfig()
            .delay(WatchersConfig.WATCHER_DEFAULT_START_DELAY)
            .pause(WatchersConfig.WATCHER_DEFAULT_PAUSE)
            .error(WatchersConfig.WATCHER_DEFAULT_RECOVERY);
    private WatcherConfig userRegionVersionWatcherConfig = new WatcherConfig()
            .delay(WatchersConfig.WATCHER_DEFAULT_START_DELAY)
            .pause(WatchersConfig.WATCHER_DEFAULT_PAUSE)
            .error(WatchersConfig.WATCHER_DEFAULT_RECOVERY);
    private WatcherConfig refreshWatcherConfig = new WatcherConfig()
            .delay(WatchersConfig.REFRESH_WATCHER_DEFAULT_START_DELAY)
            .pause(WatchersConfig.REFRESH_WATCHER_DEFAULT_PAUSE)
            .error(WatchersConfig.REFRESH_WATCHER_DEFAULT_RECOVERY);
    private WatcherConfig scheduleRuntimeWatcherConfig = new WatcherConfig()
            .delay(WatchersConfig.REFRESH_WATCHER_DEFAULT_START_DELAY)
            .pause(WatchersConfig.SCHEDULE_WATCHER_DEFAULT_PAUSE)
            .error(WatchersConfig.REFRESH_WATCHER_DEFAULT_RECOVERY);
    /**
     * The only config with an invalidate setting, 24 in the domain lifespan unit, on top of the
     * shared delay, pause and recovery.
     */
    private DomainWatcherConfig domainWatcherConfig = new DomainWatcherConfig()
            .delay(WatchersConfig.WATCHER_DEFAULT_START_DELAY)
            .pause(WatchersConfig.WATCHER_DEFAULT_PAUSE)
            .error(WatchersConfig.WATCHER_DEFAULT_RECOVERY)
            .invalidate(WatchersConfig.DOMAIN_WATCHER_INVALIDATE_TIME, WatchersConfig.DOMAIN_WATCHER_INVALIDATE_TIME_UNIT);
    /**
     * Same delay and recovery as the default watchers, but a pause of 1 instead of 3.
     */
    private WatcherConfig devModeWatcherConfig = new WatcherConfig()
            .delay(WatchersConfig.WATCHER_DEFAULT_START_DELAY)
            .pause(WatchersConfig.DEV_MODE_WATCHER_PAUSE)
            .error(WatchersConfig.WATCHER_DEFAULT_RECOVERY);
}
