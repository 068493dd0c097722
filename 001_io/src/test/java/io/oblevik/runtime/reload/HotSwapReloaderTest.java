/*
 * Loads demo.rate from the snapshot engine, hot-swaps it by id, and then checks four things: the
 * cache holds a new prepared parameter with a new index, the old one is not left marked as
 * reloading, one HOTSWAP event is recorded, and a get still yields 1.5.
 */
package io.oblevik.runtime.reload;

import io.oblevik.runtime.SnapshotTestEngine;
import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.core.OblevikEngine;
import io.oblevik.runtime.diagnostic.InternalEvent;
import io.oblevik.runtime.engine.core.prepared.PreparedParamCache;
import io.oblevik.runtime.engine.core.prepared.PreparedParameter;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class HotSwapReloaderTest {

    @Test
    void hotswapPutsAFreshlyPreparedParameterInTheCache() {
        try (SnapshotTestEngine snapshot = SnapshotTestEngine.create()) {
            OblevikEngine engine = snapshot.engine();
            OblevikContext ctx = new OblevikContext().set("product", "CAR").set("channel", "WEB");
            // The first get puts the parameter into the cache, so before is not null and has an id
            // to swap.
            engine.get("demo.rate", ctx);
            PreparedParamCache cache = engine.runtimeConfiguration().getParamCache();
            PreparedParameter before = cache.get("demo.rate");

            new HotSwapReloader(engine, null, null).hotswap(before.getId());

            PreparedParameter after = cache.get("demo.rate");
            assertThat(after).isNotSameAs(before);
            assertThat(after.getIndex()).isNotSameAs(before.getIndex());
            assertThat(before.isBeingReloaded()).isFalse();
            assertThat(snapshot.factory().getFlightRecorder().getCount(InternalEvent.HOTSWAP, "demo.rate")).isEqualTo(1);
            assertThat(engine.get("demo.rate", ctx).getBigDecimal("rate")).isEqualByComparingTo("1.5");
        }
    }
}
