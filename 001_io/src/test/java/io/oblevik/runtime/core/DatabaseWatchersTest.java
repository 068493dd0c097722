/*
 * Tests what an engine on a database does while it runs. Each test calls start, which creates its
 * own numbered database, sets every watcher to delay 0 and pause 1, applies the test's own setup
 * and then creates the engine. @AfterEach destroys the factory and closes the pool. Most tests
 * change rows behind the engine and poll with eventually until a reload shows up. Others run a
 * watcher's doWatch by hand to control exactly when a cycle happens.
 */
package io.oblevik.runtime.core;

import com.zaxxer.hikari.HikariDataSource;
import io.oblevik.runtime.dao.MiniJdbcTemplate;
import io.oblevik.runtime.dao.TestDatabase;
import io.oblevik.runtime.dao.util.StdConnectionInterceptor;
import io.oblevik.runtime.sql.DialectRegistry;
import io.oblevik.runtime.sync.BaseWatcher;
import io.oblevik.runtime.sync.RefreshRuntimeWatcher;
import io.oblevik.runtime.sync.WatcherConfig;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static io.oblevik.runtime.dao.TestDatabase.eventually;
import static org.assertj.core.api.Assertions.assertThat;

/**
 * What an engine on a database does beyond reading it: watchers, developer mode, diagnostics,
 * prefetch, external data sources and destroy. Each test has its own database and engine.
 */
class DatabaseWatchersTest {

    /**
     * Gives each test, and the external database, a distinct database name, so no test sees
     * another's changed rows.
     */
    private static final AtomicInteger DB = new AtomicInteger();

    private HikariDataSource ds;
    private OblevikEngineFactory factory;
    private OblevikEngine engine;

    private void start(Consumer<OblevikEngineFactory> setup) {
        ds = TestDatabase.create("watched" + DB.incrementAndGet(), "/db/rows.sql");
        // The dialect registry is global, so it is cleared to make the factory detect the dialect
        // from this pool's URL.
        DialectRegistry.setup(null);
        factory = new OblevikEngineFactory(ds);
        WatchersConfig w = factory.getWatchersConfig();
        // Each of these watchers starts at once and runs again after a short pause, which keeps
        // the eventually polls short.
        Stream.of(w.getParamWatcherConfig(), w.getFunctionWatcherConfig(), w.getVersionWatcherConfig(),
                        w.getProfileWatcherConfig(), w.getUserRegionVersionWatcherConfig(), w.getScheduleRuntimeWatcherConfig(),
                        w.getDomainWatcherConfig(), w.getDevModeWatcherConfig(), w.getRefreshWatcherConfig())
                .forEach(c -> c.delay(0).pause(1));
        // The setup runs after the watcher settings and before create. It can therefore override
        // them, or change rows before the engine first reads them, as
        // autoRefreshPeriodIsCountedOnTheFactoryClock does.
        setup.accept(factory);
        engine = factory.create();
    }

    @AfterEach
    void stop() {
        factory.destroy();
        ds.close();
    }

    private static OblevikContext ctx(String product, String channel) {
        return new OblevikContext().set("product", product).set("channel", channel);
    }

    private BigDecimal rate(String product, String channel) {
        return engine.get("demo.rate", ctx(product, channel)).getBigDecimal("rate");
    }

    private int twice(int x) {
        return ((Number) engine.call("demo.twice", ctx("CAR", "WEB"), x)).intValue();
    }

    private void update(String sql, Object... args) {
        TestDatabase.update(ds, sql, args);
    }

    private long count(String table) {
        // The argument is appended to the SQL text, so it may be a table name followed by a where
        // clause, as in the diagnostics test.
        return new MiniJdbcTemplate(ds, new StdConnectionInterceptor()).queryForObject("select count(*) from " + table, Long.class);
    }

    private static Timestamp later() {
        // Used as the new lastupdate of a changed parameter or function, an hour ahead of the
        // current clock.
        return Timestamp.valueOf(LocalDateTime.now().plusHours(1));
    }

    @Test
    void changedParameterAndFunctionRowsAreSeenAfterThePause() {
        start(f -> { });
        assertThat(rate("CAR", "WEB")).isEqualByComparingTo("1.5");
        assertThat(twice(21)).isEqualTo(42);

        // Each change of data is followed by setting the lastupdate of the owning parameter or
        // function to later().
        update("update parameterentry set level3 = '1.7' where parameter_id = 10 and level2 = 'WEB,MOBILE'");
        update("update parameter set lastupdate = ? where id = 10", later());
        update("update functionimpl set body = 'return x * 3' where id = 21");
        update("update hyp_function set lastupdate = ? where id = 21", later());

        assertThat(eventually(() -> rate("CAR", "WEB").toPlainString(), "1.7")).isEqualTo("1.7");
        // The body now multiplies by 3, so 21 becomes 63 once the function is reloaded.
        assertThat(eventually(() -> twice(21), 63)).isEqualTo(63);

        // a Groovy function whose id differs from its implementation's
        update("insert into functionimpl (id, type, args, body) values (31, 'groovy', 'ctx,x', 'return x * 2')");
        update("insert into hyp_function (id, name, type, implementation_id) values (30, 'demo.double', 'groovy', 31)");
        // A function inserted after start is found on its first call, without waiting.
        assertThat(engine.call("demo.double", ctx("CAR", "WEB"), 5)).isEqualTo(10);
        update("update functionimpl set body = 'return x * 3' where id = 31");
        update("update hyp_function set lastupdate = ? where id = 30", later());
        // The lastupdate is moved on the function row 30, not on implementation 31, and the
        // reloaded body turns 5 into 15.
        assertThat(eventually(() -> engine.call("demo.double", ctx("CAR", "WEB"), 5), 15)).isEqualTo(15);
    }

    @Test
    void newScheduleIsPickedUp() {
        start(f -> { });
        engine.setEffectiveDate(Timestamp.valueOf("2050-06-01 00:00:00"));
        assertThat(rate("CAR", "WEB")).isEqualByComparingTo("1.5");

        // The new schedule row makes version 2 valid from 2040, before the effective date of 2050,
        // so the rate moves from 1.5 to 3.0.
        update("insert into regionversionschedule (regionversion_id, validfrom) values (2, timestamp '2040-01-01 00:00:00')");

        assertThat(eventually(() -> rate("CAR", "WEB").toPlainString(), "3.0")).isEqualTo("3.0");
    }

    @Test
    void removedProfileIsPickedUp() {
        start(f -> { });
        engine.setEffectiveVersion("R1", "2");
        assertThat(rate("CAR", "WEB")).isEqualByComparingTo("3.0");

        // Archiving region 1 takes effect only after the profile watcher's next cycle.
        update("update region set archive = 1 where id = 1");

        // the region no longer names a profile, so its version can't be chosen by region code
        assertThat(eventually(() -> {
            // The versions are cleared and set again on each poll, so each attempt chooses against
            // the latest reloaded profiles instead of keeping the earlier choice.
            engine.clearEffectiveVersions();
            engine.setEffectiveVersion("R1", "2");
            return rate("CAR", "WEB").toPlainString();
        }, "1.5")).isEqualTo("1.5");
    }

    @ParameterizedTest(name = "{0} sees {1}")
    @CsvSource({"jan, 9.9", "ola, 1.5"})
    void developerModeShowsTheOpenWorkSessionOfTheUser(String user, BigDecimal expected) {
        start(f -> {
            f.setDeveloperMode(true);
            f.setUsername(user);
        });

        // The user jan sees 9.9 and the user ola sees 1.5, the value the other tests read, so the
        // value depends on the user in developer mode.
        assertThat(eventually(() -> rate("CAR", "WEB"), expected)).isEqualByComparingTo(expected);
    }

    @Test
    void diagnosticsReachTheirTablesWithTheProfilerOn() {
        start(f -> f.setProfilerEnabled(true));
        engine.get("demo.rate", ctx("CAR", "WEB"));
        engine.call("demo.premium", ctx("CAR", "WEB"), BigDecimal.TEN);

        // Runs each diagnostic watcher once by hand, so the tables are filled without waiting for
        // their own cycles.
        factory.getDiagnosticHeartbeatWatcher().doWatch();
        factory.getDiagnosticRuntimeMetricWatcher().doWatch();
        factory.getDiagnosticThreadStateSnapshotWatcher().doWatch();
        factory.getDiagnosticFlushWatcher().doWatch();

        // Exactly one runtime row whose heartbeat is later than its start shows the heartbeat was
        // written after startup.
        assertThat(count("diagnostic_runtime_info where last_heartbeat > start_timestamp")).isEqualTo(1);
        assertThat(count("diagnostic_runtime_metric")).isPositive();
        assertThat(count("diagnostic_thread_state_snapshot")).isPositive();
        assertThat(count("diagnostic_call_stack_report")).isPositive();
    }

    @Test
    void prefetchLoadsParametersFunctionsAndTheParametersOfRegions() {
        List<Object[]> calls = new CopyOnWriteArrayList<>();
        start(f -> {
            f.setParamsToPrefetch(List.of("demo.covers"));
            f.setFunctionsToPrefetch(List.of("demo.premium"));
            f.addRegionForParametersPrefetch("DEMO", "R1");
            f.addFunctionInvocationInterceptor((function, args) -> {
                if ("demo.premium".equals(function.getName())) {
                    // A copy keeps the arguments as they were at the moment of the call.
                    calls.add(args.clone());
                }
            });
        });

        // demo.rate was never named to prefetch; it is cached because region R1 of profile DEMO
        // was added for parameter prefetch.
        assertThat(eventually(() -> factory.getPreparedParamCache().get("demo.covers") != null
                && factory.getPreparedParamCache().get("demo.rate") != null
                && factory.getFunctionCache().get("demo.premium") != null, true)).isTrue();
        // the prefetch call gives each declared argument but ctx as null
        assertThat(eventually(calls::size, 1)).isEqualTo(1);
        assertThat(calls.get(0)).hasSize(2).satisfies(args -> assertThat(args[1]).isNull());
    }

    @Test
    void autoRefreshPeriodIsCountedOnTheFactoryClock() {
        AtomicLong now = new AtomicLong(System.currentTimeMillis());
        start(f -> {
            // Done in the setup, before create, so the engine first reads the parameter with auto
            // refresh and its 1h period already set.
            update("update parameter set auto_refresh = 1, auto_refresh_period = '1h' where id = 10");
            // The watchers are not started on their own; the refresh watcher is started below and
            // its cycles are run by hand.
            f.setAutoStartWatchers(false);
            // The factory reads time from this AtomicLong, so moving it forward stands in for time
            // passing.
            f.setClock(now::get);
        });
        // the watcher's own thread waits an hour: the test runs its cycles
        RefreshRuntimeWatcher watcher = factory.startRefreshWatcher(new WatcherConfig(3600, 3600, 3600));
        // The first lookup caches demo.rate, and a cycle within the 1h period leaves it in the
        // cache.
        rate("CAR", "WEB");
        watcher.doWatch();
        assertThat(factory.getPreparedParamCache().get("demo.rate")).isNotNull();

        // Two hours on, the period has passed, and the next cycle removes demo.rate from the
        // cache.
        now.addAndGet(Duration.ofHours(2).toMillis());
        watcher.doWatch();
        assertThat(factory.getPreparedParamCache().get("demo.rate")).isNull();
    }

    @Test
    void externalDataSourceGivesTheMatrix() {
        try (HikariDataSource ext = new HikariDataSource()) {
            // DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive while no connection is open.
            ext.setJdbcUrl("jdbc:h2:mem:ext" + DB.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
            TestDatabase.update(ext, "create table ext_rate (product varchar(20), rate decimal(5, 2))");
            TestDatabase.update(ext, "insert into ext_rate values ('CAR', 1.9), ('*', 0.5)");
            start(f -> f.addExternalDataSource("ext", ext));

            assertThat(engine.get("demo.ext", ctx("CAR", null)).getBigDecimal("rate")).isEqualByComparingTo("1.9");
            // BOAT has no row, so the value 0.5 comes from the '*' row.
            assertThat(engine.get("demo.ext", ctx("BOAT", null)).getBigDecimal("rate")).isEqualByComparingTo("0.5");
        }
    }

    private static long watcherThreads() {
        Set<String> names = Set.of("param-watcher", "function-watcher", "domain-watcher", "version-watcher",
                "profile-runtime-watcher", "userRegionVersion-runtime-watcher", "schedule-watcher", "refresh-watcher",
                "devmode-watcher", "diagnostic-heartbeat-watcher", "diagnostic-runtime-metrics-watcher",
                "diagnostic-thread-state-snapshot-watcher", "diagnostic-flush-watcher");
        // Counts live threads across the whole JVM whose names match a watcher, including threads
        // of engines from other tests.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && names.contains(t.getName())).count();
    }

    @Test
    void destroyStopsTheWatchers() {
        // Developer mode is on so that the dev-mode watcher runs too. The list holds all 13
        // watchers, each asserted to be running.
        start(f -> f.setDeveloperMode(true));
        List<BaseWatcher> watchers = List.of(factory.getParamRuntimeWatcher(), factory.getFunctionRuntimeWatcher(),
                factory.getVersionRuntimeWatcher(), factory.getProfileRuntimeWatcher(), factory.getUserRegionVersionRuntimeWatcher(),
                factory.getScheduleRuntimeWatcher(), factory.getDomainRuntimeWatcher(), factory.getDevModeWatcher(),
                factory.getRefreshRuntimeWatcher(), factory.getDiagnosticHeartbeatWatcher(), factory.getDiagnosticRuntimeMetricWatcher(),
                factory.getDiagnosticThreadStateSnapshotWatcher(), factory.getDiagnosticFlushWatcher());
        assertThat(watchers).allMatch(BaseWatcher::isRunning);
        // Taken before destroy so the drop can be measured against it.
        long threads = watcherThreads();

        factory.destroy();

        // isRunning turns false as soon as destroy returns, while their threads may take longer to
        // end.
        assertThat(watchers).noneMatch(BaseWatcher::isRunning);
        // one thread of each watcher ends (other tests' engines may still run theirs)
        assertThat(eventually(DatabaseWatchersTest::watcherThreads, threads - watchers.size())).isEqualTo(threads - watchers.size());
    }
}
