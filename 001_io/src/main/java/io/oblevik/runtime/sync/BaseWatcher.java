/*
 * Runs a subclass's periodic task on its own named thread, with the subclass supplying doWatch and
 * getWatcherName and optionally overriding isDaemon and initWatcher. start() creates the thread,
 * and run() waits the configured start delay, calls initWatcher once if still running, then loops
 * doWatch and the pause until stop() clears the running flag and interrupts the thread. A
 * RuntimeException from doWatch is logged and followed by an extra error pause, so one failed pass
 * does not end the loop. The config may be replaced before start; it is read again on each loop
 * pass.
 */
package io.oblevik.runtime.sync;

import io.oblevik.runtime.utils.DateFormatUtils;

import java.util.Date;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base watcher
 */
public abstract class BaseWatcher implements Runnable {

    protected final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Volatile because stop() writes it from the caller's thread while run() reads it on the
     * watcher thread.
     */
    protected volatile boolean running = true;
    protected WatcherConfig config = new WatcherConfig();
    private Thread watcherThread;

    protected abstract void doWatch();
    protected abstract String getWatcherName();

    protected boolean isDaemon() {
        return false;
    }

    /**
     * Restores the interrupt flag instead of swallowing it, so the caller still sees that an
     * interrupt happened.
     */
    private void sleep(int seconds) {
        try {
            Thread.sleep(seconds * 1000L);
        } catch (InterruptedException e) {
            log.trace("Thread sleep was interrupted",  e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Start runtime sync thread.
     */
    public void start() {
        log.info("starting watcher {} with configuration: {}.", getWatcherName(), config);
        watcherThread = new Thread(this, getWatcherName());
        watcherThread.setDaemon(isDaemon());
        watcherThread.start();
        running = true;
    }

    /**
     * Stop runtime sync thread.
     */
    public void stop() {
        log.info("stopping watcher: {}", getWatcherName());
        running = false;

        if (Objects.nonNull(watcherThread)) {
            // The interrupt cuts short a sleep in progress, so the loop notices running=false
            // without waiting out the full pause.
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
        } catch (RuntimeException e) {
            log.error("", e);
            // A failed pass waits this error pause and then the normal pause too, e.g. 30 s then
            // 300 s for the flush watcher.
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
