/*
 * Runs the same scenario once per policy, each run on its own database and factory. It loads
 * demo.rate, changes its WEB,MOBILE row and moves its lastupdate forward, then waits for the
 * watcher to act on the cache entry of id 10 and checks the value served. The finally block
 * destroys the factory and closes the pool even when an assertion fails.
 */
package io.oblevik.runtime.reload;

import com.zaxxer.hikari.HikariDataSource;
import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.core.OblevikEngine;
import io.oblevik.runtime.core.OblevikEngineFactory;
import io.oblevik.runtime.dao.TestDatabase;
import io.oblevik.runtime.engine.core.prepared.PreparedParamCache;
import io.oblevik.runtime.engine.core.prepared.PreparedParameter;
import io.oblevik.runtime.sql.DialectRegistry;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import static io.oblevik.runtime.dao.TestDatabase.eventually;
import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.params.provider.Arguments.arguments;

/**
 * A parameter changed in the database (demo.rate, id 10, of db/rows.sql): the policy set on the factory decides
 * whether the param watcher has it loaded again in the background or only drops it for the next get to load.
 */
class ReloadPolicyTest {

    /**
     * Numbers the databases so that runs of the parameterized test never share data.
     */
    private static final AtomicInteger DB = new AtomicInteger();

    /**
     * The flag says whether the cache should end up holding a new instance; the code-based policy
     * reloads only the parameters it lists, so listing demo.covers leaves demo.rate to be dropped.
     */
    static Stream<Arguments> policies() {
        return Stream.of(
                arguments(new FullReloadPolicy(), true),
                arguments(new FixedReloadPolicy(true, false), true),
                arguments(new FixedReloadPolicy(true, true), true),
                arguments(new CodeBasedReloadPolicy(List.of("demo.rate")), true),
                arguments(new CodeBasedReloadPolicy(List.of("demo.covers")), false),
                arguments(new NoneReloadPolicy(), false));
    }

    @ParameterizedTest(name = "{0} reloads: {1}")
    @MethodSource("policies")
    void aChangedParameterIsReloadedInTheBackgroundOnlyWhereThePolicySays(ReloadPolicy policy, boolean reloaded) {
        HikariDataSource ds = TestDatabase.create("reload" + DB.incrementAndGet(), "/db/rows.sql");
        DialectRegistry.setup(null);
        OblevikEngineFactory factory = new OblevikEngineFactory(ds);
        factory.getWatchersConfig().getParamWatcherConfig().delay(0).pause(1);
        factory.setReloadPolicy(policy);
        try {
            OblevikEngine engine = factory.create();
            PreparedParamCache cache = factory.getPreparedParamCache();
            // The key is looked up by id on every call, so the supplier returns null once the
            // entry has been dropped.
            Supplier<PreparedParameter> cached = () -> {
                String key = cache.findKey(10);
                return key != null ? cache.get(key) : null;
            };
            assertThat(rate(engine)).isEqualByComparingTo("1.5");
            PreparedParameter loaded = cached.get();

            TestDatabase.update(ds, "update parameterentry set level3 = '1.7' where parameter_id = 10 and level2 = 'WEB,MOBILE'");
            // Moving lastupdate an hour past now makes it newer than the value read when the
            // parameter was loaded.
            TestDatabase.update(ds, "update parameter set lastupdate = ? where id = 10", Timestamp.valueOf(LocalDateTime.now().plusHours(1)));

            // The watcher works in the background, so the check polls. The entry must differ from
            // loaded and be present exactly when the policy reloads: a fresh instance when
            // reloaded is true, and null otherwise.
            assertThat(eventually(() -> cached.get() != loaded && (cached.get() != null) == reloaded, true)).isTrue();
            PreparedParameter inBackground = cached.get();
            // Both cases serve 1.7, because a dropped parameter is loaded again by this get.
            assertThat(rate(engine)).isEqualByComparingTo("1.7");
            // a reloaded parameter serves the get from the cache as it was loaded in the background
            assertThat(cached.get() == inBackground).isEqualTo(reloaded);
        } finally {
            factory.destroy();
            ds.close();
        }
    }

    private static BigDecimal rate(OblevikEngine engine) {
        return engine.get("demo.rate", new OblevikContext().set("product", "CAR").set("channel", "WEB")).getBigDecimal("rate");
    }
}
