/*
 * Runs a periodic check on its own thread: start launches the thread, and run waits the start
 * delay, calls initWatcher once if still running, then alternates watch and the WatcherConfig
 * pause until stop clears running. Subclasses supply doWatch and the thread name; a
 * RuntimeException from doWatch is logged and followed by an extra error pause instead of ending
 * the loop.
 */
package pl.dormezo.hyperon.runtime.sync;

import java.util.Date;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.runtime.utils.DateFormatUtils;

/**
 * Abstract watcher. Implements lifecycle of watching process.
 *
 */
public abstract class BaseWatcher implements Runnable {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Volatile because stop writes it from another thread while the watcher thread reads it in the
     * loop.
     */
    protected volatile boolean running = true;

    protected WatcherConfig config = new WatcherConfig();

    private Thread watcherThread;

    protected abstract void doWatch();

    protected abstract String getWatcherName();

    private void sleep(int seconds) {
        try {
            // The long literal makes the multiplication long, so large second counts cannot
            // overflow int.
            Thread.sleep(seconds * 1000L);
        } catch (InterruptedException ex) {
            log.trace("Thread sleep was interrupted", ex);
            // Restores the interrupt flag that sleep cleared, so the interrupt from stop stays
            // visible.
            Thread.currentThread().interrupt();
        }
    }

    public void start() {
        log.info("starting watcher {} with configuration: {}.", getWatcherName(), config);
        watcherThread = new Thread(this, getWatcherName());
        watcherThread.start();
        running = true;
    }

    public void stop() {
        log.info("stopping watcher: {}", getWatcherName());
        running = false;
        if (Objects.nonNull(watcherThread)) {
            // Interrupting cuts a pending sleep short, so the loop sees running as false without
            // waiting out the pause.
            watcherThread.interrupt();
        }
    }

    @Override
    public void run() {
        log.info("Sync watcher started.");
        sleep(config.getStartDelaySeconds());
        if (running) {
            initWatcher();
        }

        while (running) {
            watch();
            sleep(config.getWatcherPauseSeconds());
        }
        log.info("Sync watcher stopped.");
    }

    protected void initWatcher() {

    }

    protected void watch() {
        try {
            doWatch();
        } catch (RuntimeException ex) {
            log.error("", ex);
            sleep(config.getErrorPauseSeconds());
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void setConfig(WatcherConfig config) {
        this.config = config;
    }

    public WatcherConfig getConfig() {
        return config;
    }

    protected String print(Date d) {
        return Objects.isNull(d) ? null : DateFormatUtils.formatDateTimeWithMillis(d);
    }

    protected String print(long t) {
        return print(new Date(t));
    }
}
