/*
 * Holds the four timing settings for watchers, all in seconds: the start delay, the pause between
 * passes, the pause after an error and the force-sync interval. The shorter constructors chain
 * down to the four-argument one and fill the missing values from the DEFAULT constants. Each
 * fluent setter changes one value and returns the same instance, so calls can be chained.
 */
package io.oblevik.runtime.sync;

import java.time.Duration;

public class WatcherConfig {

    public static final int DEFAULT_START_DELAY_SECONDS = 10;
    public static final int DEFAULT_WATCHER_PAUSE_SECONDS = 3;
    public static final int DEFAULT_ERROR_RECOVERY_SECONDS = 30;
    public static final int DEFAULT_FORCE_SYNC_SECONDS = 60;

    private int startDelaySeconds;
    private int watcherPauseSeconds;
    private int errorPauseSeconds;
    private int forcePauseSeconds;

    public WatcherConfig(int startDelaySeconds, int watcherPauseSeconds, int errorPauseSeconds,
            int forcePauseSeconds) {
        this.startDelaySeconds = startDelaySeconds;
        this.watcherPauseSeconds = watcherPauseSeconds;
        this.errorPauseSeconds = errorPauseSeconds;
        this.forcePauseSeconds = forcePauseSeconds;
    }

    public WatcherConfig(int startDelaySeconds, int watcherPauseSeconds, int errorPauseSeconds) {
        this(startDelaySeconds, watcherPauseSeconds, errorPauseSeconds, DEFAULT_FORCE_SYNC_SECONDS);
    }

    public WatcherConfig(int watcherPauseSeconds) {
        this(DEFAULT_START_DELAY_SECONDS, watcherPauseSeconds, DEFAULT_ERROR_RECOVERY_SECONDS);
    }

    /**
     * The no-argument form yields delay 10s, pause 3s, error 30s and force 60s.
     */
    public WatcherConfig() {
        this(DEFAULT_WATCHER_PAUSE_SECONDS);
    }

    /**
     * Mutates this instance instead of copying it, so a config shared between watchers changes for
     * all of them.
     */
    public WatcherConfig delay(int startDelaySeconds) {
        this.startDelaySeconds = startDelaySeconds;
        return this;
    }

    public WatcherConfig pause(int pauseSeconds) {
        this.watcherPauseSeconds = pauseSeconds;
        return this;
    }

    public WatcherConfig error(int errorSeconds) {
        this.errorPauseSeconds = errorSeconds;
        return this;
    }

    public WatcherConfig force(int forceSeconds) {
        this.forcePauseSeconds = forceSeconds;
        return this;
    }

    public int getStartDelaySeconds() {
        return startDelaySeconds;
    }

    public int getWatcherPauseSeconds() {
        return watcherPauseSeconds;
    }

    public int getErrorPauseSeconds() {
        return errorPauseSeconds;
    }

    public int getForcePauseSeconds() {
        return forcePauseSeconds;
    }

    /**
     * Converts the force interval to milliseconds, so the default 60 gives 60000. No range check
     * is applied, so negative seconds give a negative result.
     */
    public long getForcePauseMillis() {
        return Duration.ofSeconds(forcePauseSeconds).toMillis();
    }

    @Override
    public String toString() {
        return String.format("delay: %ds, pause: %ds, error: %ds, force: %ds",
                startDelaySeconds, watcherPauseSeconds, errorPauseSeconds, forcePauseSeconds);
    }

}
