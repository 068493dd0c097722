package pl.dormezo.hyperon.runtime.sync;

import java.time.Duration;

/**
 * Parameters for watcher thread.
 *
 */
public class WatcherConfig {

    public static final int DEFAULT_START_DELAY_SECONDS = 10;

    public static final int DEFAULT_WATCHER_PAUSE_SECONDS = 3;

    public static final int DEFAULT_ERROR_RECOVERY_SECONDS  = 30;

    public static final int DEFAULT_FORCE_SYNC_SECONDS = 60;

    private int startDelaySeconds;
    
    private int watcherPauseSeconds;
    
    private int errorPauseSeconds;

    private int forcePauseSeconds;
    
    /**
     * Creates config with custom delay, pause, error and force values.
     */
    public WatcherConfig(int startDelaySeconds, int watcherPauseSeconds, int errorPauseSeconds, int forcePauseSeconds) {
        this.startDelaySeconds = startDelaySeconds;
        this.watcherPauseSeconds = watcherPauseSeconds;
        this.errorPauseSeconds = errorPauseSeconds;
        this.forcePauseSeconds = forcePauseSeconds;
    }    
    
    /**
     * Creates config with default force sync interval - 1 min
     */
    public WatcherConfig(int startDelaySeconds, int watcherPauseSeconds, int errorPauseSeconds) {
        this(startDelaySeconds, watcherPauseSeconds, errorPauseSeconds, DEFAULT_FORCE_SYNC_SECONDS);
    }

    /**
     * Creates config with custom pause value and default values of delay and error.
     */
    public WatcherConfig(int watcherPauseSeconds) {
        this(DEFAULT_START_DELAY_SECONDS, watcherPauseSeconds, DEFAULT_ERROR_RECOVERY_SECONDS);
    }
    
    /**
     * Creates config with default pause value, default delay and default error values.
     */
    public WatcherConfig() {
        this(DEFAULT_WATCHER_PAUSE_SECONDS);
    }
    
    /**
     * fluent API do ustawiania wartosci
     */
    public WatcherConfig delay(int startDelaySeconds) {
        this.startDelaySeconds = startDelaySeconds;
        return this;
    }
    
    /**
     * fluent API do ustawiania wartosci
     */
    public WatcherConfig pause(int pauseSeconds) {
        this.watcherPauseSeconds = pauseSeconds;
        return this;
    }

    /**
     * fluent API do ustawiania wartosci
     */
    public WatcherConfig error(int errorSeconds) {
        this.errorPauseSeconds = errorSeconds;
        return this;
    }

    /**
     * fluent API do ustawiania wartosci
     */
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

    public long getForcePauseMillis() {
        return Duration.ofSeconds(forcePauseSeconds).toMillis();
    }

    @Override
    public String toString() {
        return String.format("delay: %ds, pause: %ds, error: %ds, force: %ds",
            startDelaySeconds, watcherPauseSeconds, errorPauseSeconds, forcePauseSeconds);
    }
}
