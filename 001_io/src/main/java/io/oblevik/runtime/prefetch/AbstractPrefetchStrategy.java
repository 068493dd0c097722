/*
 * Warms up codes one at a time. A subclass supplies the list, and the shared Initializer handles
 * each code in list order on the calling thread. A runtime failure for one code is logged,
 * followed by a ten-second pause, and the loop then moves to the next code. The total elapsed time
 * is logged at debug level.
 */
package io.oblevik.runtime.prefetch;

import io.oblevik.runtime.engine.util.Printer;

import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@AllArgsConstructor
@Slf4j
public abstract class AbstractPrefetchStrategy implements PrefetchStrategy {

    private static final int DEFAULT_PAUSE_AFTER_FAILURE_SECONDS = 10;
    private final Initializer initializer;

    @Override
    public void prefetch() {
        List<String> codes = getCodes();
        if (log.isDebugEnabled()) {
            log.debug(Printer.print(codes, "code to be prefetched"));
        }
        long t = System.currentTimeMillis();
        processCodes(codes);
        log.debug("finished code initialization, time={} ms", (System.currentTimeMillis()-t));
    }

    protected abstract List<String> getCodes();

    private void processCodes(List<String> codes) {
        // The counter is pre-incremented in the message, so progress reads from 1/n up to n/n.
        int i = 0, sizeOfTheListToPrefetch = codes.size();
        for (String code : codes) {
            log.debug("initializing {}/{} - {}", ++i, sizeOfTheListToPrefetch, code);
            try {
                initializer.initialize(code);
            } catch (RuntimeException e) {
                log.error("failed to initialize code", e);
                pauseAfterFailure();
            }
        }
    }

    private void pauseAfterFailure() {
        pause(DEFAULT_PAUSE_AFTER_FAILURE_SECONDS);
    }

    private void pause(long seconds) {
        try {
            TimeUnit.SECONDS.sleep(seconds);
        } catch (InterruptedException e) {
            log.error("pause interrupted", e);
            // Restores the interrupt flag so the thread's owner can see it. The loop keeps going,
            // but later pauses end at once because sleep throws while the flag is set.
            Thread.currentThread().interrupt();
        }
    }
}
