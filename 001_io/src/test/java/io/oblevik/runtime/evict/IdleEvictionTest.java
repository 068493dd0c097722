/*
 * Checks that a prepared parameter is dropped from the cache once it has been idle longer than the
 * factory's maximum idle time. A controllable clock stands in for the real one, and the test runs
 * the refresh watcher's cycles itself. The test then checks that a later get loads the parameter
 * again.
 */
package io.oblevik.runtime.evict;

import io.oblevik.runtime.SnapshotTestEngine;
import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.core.OblevikEngine;
import io.oblevik.runtime.engine.core.prepared.PreparedParamCache;
import io.oblevik.runtime.sync.RefreshRuntimeWatcher;
import io.oblevik.runtime.sync.WatcherConfig;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class IdleEvictionTest {

    @Test
    void aPreparedParameterIdleLongerThanTheFactorySaysIsEvicted() {
        // A fake clock: the factory reads the time from this counter, and the test moves it
        // forward by hand.
        AtomicLong now = new AtomicLong(System.currentTimeMillis());
        try (SnapshotTestEngine snapshot = SnapshotTestEngine.create(SnapshotTestEngine.snapshotDir(), factory -> {
            factory.setClock(now::get);
            factory.setMaxIdleTime(Duration.ofMinutes(10));
        })) {
            OblevikEngine engine = snapshot.engine();
            OblevikContext ctx = new OblevikContext().set("product", "CAR").set("channel", "WEB");
            PreparedParamCache cache = engine.runtimeConfiguration().getParamCache();
            // the watcher's own thread waits an hour: the test runs its cycles
            RefreshRuntimeWatcher watcher = snapshot.factory().startRefreshWatcher(new WatcherConfig(3600, 3600, 3600));

            engine.get("demo.rate", ctx);
            // Trace with a 10-minute limit. The value is used at 0 and again at 8 minutes, and at
            // 16 minutes it has been idle 8 minutes, so it stays. Idle time therefore counts from
            // the last use, not the first.
            now.addAndGet(Duration.ofMinutes(8).toMillis());
            engine.get("demo.rate", ctx);
            now.addAndGet(Duration.ofMinutes(8).toMillis());
            watcher.doWatch();
            assertThat(cache.get("demo.rate")).isNotNull();

            // At 19 minutes it has been idle 11 minutes, which is over 10, so this cycle evicts
            // it.
            now.addAndGet(Duration.ofMinutes(3).toMillis());
            watcher.doWatch();
            assertThat(cache.get("demo.rate")).isNull();
            // After eviction, get still returns the rate of 1.5, so it reloads the parameter.
            assertThat(engine.get("demo.rate", ctx).getBigDecimal("rate")).isEqualByComparingTo("1.5");
        }
    }
}
