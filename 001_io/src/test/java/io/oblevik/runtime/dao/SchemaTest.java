/*
 * Loads the runtime's SQL schema and seed rows into in-memory H2 and runs each JDBC DAO once, so
 * any statement that names a missing table or column fails. The first test counts the created
 * tables and reads a sequence. The second calls the DAO reads and writes against /db/rows.sql and
 * checks their results. The third changes seed rows to reach the dictionary flag, an external id
 * shared by several rows, and a profile without elements. Tests that switch DialectRegistry save
 * the previous dialect and restore it in finally, because the registry is global state.
 */
package io.oblevik.runtime.dao;

import com.zaxxer.hikari.HikariDataSource;
import io.oblevik.runtime.dao.external.ExternalStorageDao;
import io.oblevik.runtime.dao.parameter.ParameterJdbcDao;
import io.oblevik.runtime.dao.util.ConnectionInterceptor;
import io.oblevik.runtime.dao.util.StdConnectionInterceptor;
import io.oblevik.runtime.diagnostic.callstack.DiagnosticCallStackReport;
import io.oblevik.runtime.diagnostic.callstack.DiagnosticCallStackReportDao;
import io.oblevik.runtime.diagnostic.info.DiagnosticRuntimeInfoDao;
import io.oblevik.runtime.diagnostic.info.DiagnosticRuntimeInfoFactory;
import io.oblevik.runtime.diagnostic.metrics.DiagnosticRuntimeMetric;
import io.oblevik.runtime.diagnostic.metrics.DiagnosticRuntimeMetricDao;
import io.oblevik.runtime.diagnostic.threadstate.DiagnosticThreadStateSnapshot;
import io.oblevik.runtime.diagnostic.threadstate.DiagnosticThreadStateSnapshotDao;
import io.oblevik.runtime.model.DomainObjectTypeImpl;
import io.oblevik.runtime.model.Parameter;
import io.oblevik.runtime.sql.DialectRegistry;
import io.oblevik.runtime.sql.RuntimeDialect;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class SchemaTest {

    /**
     * This single instance is passed to every DAO and template in the class.
     */
    private static final ConnectionInterceptor CI = new StdConnectionInterceptor();

    @Test
    void createsTheRuntimeTablesAndSequencesOnH2AndRunsAgain() {
        // create has already run the schema once, so running it again here checks that the script
        // can be applied a second time to the same database.
        try (HikariDataSource ds = TestDatabase.create("schema")) {
            TestDatabase.run(ds, TestDatabase.SCHEMA);
            MiniJdbcTemplate t = new MiniJdbcTemplate(ds, CI);
            // 27 is the number of PUBLIC tables after both runs; adding or removing a table in the
            // schema changes this number.
            assertThat(t.queryForObject("select count(*) from information_schema.tables where table_schema = 'PUBLIC'",
                    Long.class)).isEqualTo(27L);
            // Reading the sequence shows that it still exists after the rerun and that its first
            // value is 1.
            assertThat(t.queryForObject("select next value for SEQ_DIAGNOSTIC_CALL_STACK_REPORT from dual",
                    Long.class)).isEqualTo(1L);
        }
    }

    /**
     * Each DAO query shape runs once on the schema (an unknown table or column fails it).
     */
    @Test
    void everyStatementOfTheDaosRunsOnTheSchema() {
        // The dialect is shared global state; it is saved here and put back in finally so that
        // later tests keep their own dialect.
        RuntimeDialect before = DialectRegistry.getDialect();
        // Selects H2 so that the DAOs build statements for this database.
        DialectRegistry.set("h2");
        // Each test uses its own database name. DB_CLOSE_DELAY=-1 in TestDatabase.create keeps an
        // in-memory database alive after its connections close, so a shared name would carry rows
        // from one test into another.
        try (HikariDataSource ds = TestDatabase.create("daos", "/db/rows.sql")) {
            VersionJdbcDao versions = new VersionJdbcDao(ds, CI);
            assertThat(versions.getMaxLastUpdate()).isNotNull();
            // The seed rows hold region versions with ids 1 and 2.
            assertThat(versions.getAllRegionVersions()).containsOnlyKeys(1, 2);
            assertThat(versions.getRegionVersion(2).getNumber()).isEqualTo("2");
            assertThat(versions.getAllRegionVersionsList("demo")).hasSize(2);
            assertThat(versions.getFunctionsWithRegion(1)).isEmpty();
            assertThat(versions.getParametersWithRegion(1)).containsExactly("demo.rate");
            assertThat(versions.getAllSchedules().get("DEMO").getSchedule("R1")).isPresent();
            assertThat(versions.getUserRegionVersions("DEMO", "jan")).hasSize(1);
            assertThat(versions.getAllUserRegionVersions()).hasSize(1);
            // The argument is tried both empty and holding 2, so both forms of the call run. The
            // empty set yields [1], and the set holding 2 yields nothing.
            assertThat(versions.getSystemVersions("DEMO", new TreeSet<>())).containsExactly(1);
            assertThat(versions.getSystemVersions("DEMO", new TreeSet<>(Set.of(2)))).isEmpty();
            assertThat(versions.getProfiles("R1")).containsExactly("DEMO");
            assertThat(versions.getProfiles("R1", "2")).containsExactly("DEMO");

            FunctionJdbcDao functions = new FunctionJdbcDao(ds, CI);
            // A null version with 0 selects the function; its arguments come back in declared
            // order, ctx then amount.
            assertThat(functions.getFunction("demo.premium", null, 0).getArgumentToType())
                    .containsExactly(Map.entry("ctx", "OBJECT"), Map.entry("amount", "BIG_DECIMAL"));
            // When no row matches, the call returns null instead of throwing.
            assertThat(functions.getFunction("demo.premium", "1", 1)).isNull();
            assertThat(functions.getMaxLastUpdate()).isNotNull();
            assertThat(functions.getAllLastUpdates()).hasSize(3);
            assertThat(functions.getAllHeads()).hasSize(3);
            assertThat(functions.getArgumentsForFunction("demo.premium")).hasSize(2);

            assertThat(new SessionJdbcDao(ds, CI).getMaxLastUpdate()).isNotNull();
            DevModeJdbcDao devMode = new DevModeJdbcDao(ds, CI);
            assertThat(devMode.getSessionMaxLastUpdate()).isNotNull();
            assertThat(devMode.getOpenSession("jan").getElements()).hasSize(1);
            assertThat(devMode.getUserView("jan")).isNotNull();

            ParameterJdbcDao parameters = new ParameterJdbcDao(ds, CI);
            // Worked example: null with 0 reads three entries, and "2" with 0 gives id 11. Both
            // "1" with 1 and null with 1 give id 14, so the third argument, not only the version,
            // decides which parameter row is read.
            assertThat(parameters.getParameter("demo.rate", null, 0).getEntries()).hasSize(3);
            assertThat(parameters.getParameter("demo.rate", "2", 0).getId()).isEqualTo(11);
            assertThat(parameters.getParameter("demo.rate", "1", 1).getId()).isEqualTo(14);
            assertThat(parameters.getParameter("demo.rate", null, 1).getId()).isEqualTo(14);
            // The four-argument form is called on demo.slave with 10 and must also return three
            // entries.
            assertThat(parameters.getParameter("demo.slave", null, 0, 10).getEntries()).hasSize(3);
            // Each inner array holds the values for one level; the single level value CAR finds
            // two entries of parameter 12.
            assertThat(parameters.findEntries(12, new String[][]{{"CAR"}})).hasSize(2);
            // A null, a two-value list and a value containing % are all passed so that each kind
            // of level value runs; none of them matches parameter 10.
            assertThat(parameters.findEntries(10, new String[][]{{null}, {"WEB", "AGENT"}, {"1.%"}})).isEmpty();
            Parameter rate = parameters.getParameter("demo.rate", "2", 0);
            // For a parameter without an AI model, the AI model stays null and nothing fails.
            parameters.fetchAiModel(rate);
            assertThat(rate.getAiModel()).isNull();
            assertThat(parameters.getMaxLastUpdate()).isNotNull();
            assertThat(parameters.getMaxLastUpdate(true)).isNotNull();
            // true counts one more row than false: 7 against 6.
            assertThat(parameters.getAllLastUpdates(true)).hasSize(7);
            assertThat(parameters.getAllLastUpdates(false)).hasSize(6);
            // One name is returned per matching region. R1 and R2 both hold demo.rate, so the name
            // appears twice and duplicates are kept.
            assertThat(parameters.getNamesByRegionsInProfiles(Map.of("DEMO", List.of("R1", "R2")))).containsExactly("demo.rate", "demo.rate");
            assertThat(parameters.getAllHeads()).hasSize(6);
            assertThat(parameters.getHeader(10).getName()).isEqualTo("demo.rate");

            Parameter label = parameters.getParameter("demo.label", null, 0);
            // Replaces the second-level values of the entries with stored texts, which are then
            // read through getLevels()[1].
            new ExternalStorageDao(ds, CI).resolveExternalValues(label);
            assertThat(label.getEntries()).extracting(e -> e.getLevels()[1]).containsExactly("Motor insurance", "Other insurance");

            // This DAO receives the version DAO as a collaborator.
            DomainCacheJdbcDao domain = new DomainCacheJdbcDao(ds, CI, versions);
            assertThat(domain.getDomainElementLastUpdate()).isNotNull();
            assertThat(domain.getRegionVersionLastUpdate()).isNotNull();
            assertThat(domain.getDomainDefinitionLastUpdate()).isNotNull();
            assertThat(domain.getMaxLastUpdate()).isNotNull();
            Map<String, DomainObjectTypeImpl> types = domain.getTypesByCode("DEMO");
            assertThat(types).containsOnlyKeys("200");
            assertThat(domain.getCollectionId(300)).isEqualTo(200);
            // Each read in the loop runs with both 0 and 1 as the second argument, and each run
            // must give the same result for object 300.
            for (int sid : new int[]{0, 1}) {
                assertThat(domain.getObjectsById("DEMO", sid, types, Set.of(1)).get("300").getTagsName()).containsExactly("motor");
                assertThat(domain.getReferences("DEMO", sid, Set.of())).isEmpty();
                assertThat(domain.getObjectsDynamicAttributesByObjectId("DEMO", sid, Set.of())).containsOnlyKeys("300");
                assertThat(domain.getObjectsAttributesByObjectId("DEMO", sid, Set.of())).containsOnlyKeys("300");
            }
            assertThat(domain.getNewParents("DEMO", Set.of())).isEmpty();
            assertThat(domain.getReferences(300)).isEmpty();
            assertThat(domain.getProfileLastUpdates()).containsOnlyKeys("DEMO");
            assertThat(domain.getOpenSession("DEMO", "jan")).isEmpty();
            assertThat(domain.getLastUpdateForProfile("DEMO")).isNotNull();
            assertThat(domain.getLastUpdateForOpenSession("DEMO", "jan")).isNotNull();
            assertThat(domain.getDefinitionLastUpdateInProfile("DEMO")).isNotNull();

            DiagnosticRuntimeInfoDao info = new DiagnosticRuntimeInfoDao(ds, CI);
            // The row for i1 must exist before its heartbeat is updated; the count below checks
            // that last_heartbeat was set.
            info.save(new DiagnosticRuntimeInfoFactory().create("i1", "test"));
            info.updateHeartbeat("i1", LocalDateTime.now());
            DiagnosticRuntimeMetric metric = new DiagnosticRuntimeMetric();
            metric.setTimestamp(LocalDateTime.now());
            new DiagnosticRuntimeMetricDao(ds, CI).save(metric);
            // The same metric is saved once alone and twice in a batch, and each insert must get
            // its own id.
            new DiagnosticRuntimeMetricDao(ds, CI).saveBatch(List.of(metric, metric));
            DiagnosticCallStackReport report = new DiagnosticCallStackReport();
            report.setCreateDate(LocalDateTime.now());
            // element type and instance id stay null: bound as SQL NULL
            new DiagnosticCallStackReportDao(ds, CI).save(report);
            new DiagnosticCallStackReportDao(ds, CI).saveBatch(List.of(report));
            DiagnosticThreadStateSnapshot snapshot = new DiagnosticThreadStateSnapshot();
            snapshot.setCreateDate(LocalDateTime.now());
            // A snapshot with an empty thread list must still save.
            snapshot.setThreads(List.of());
            new DiagnosticThreadStateSnapshotDao(ds, CI).save(snapshot);
            new DiagnosticThreadStateSnapshotDao(ds, CI).saveBatch(List.of(snapshot));
            MiniJdbcTemplate t = new MiniJdbcTemplate(ds, CI);
            assertThat(t.queryForObject("select count(*) from diagnostic_runtime_info where last_heartbeat is not null", Long.class)).isEqualTo(1L);
            // Worked example: one save plus a batch of two gives 3 distinct metric ids. The report
            // and the thread snapshot are each saved once plus a batch of one, which gives 2 each.
            assertThat(t.queryForObject("select count(distinct id) from diagnostic_runtime_metric", Long.class)).isEqualTo(3L);
            assertThat(t.queryForObject("select count(distinct id) from diagnostic_call_stack_report", Long.class)).isEqualTo(2L);
            assertThat(t.queryForObject("select count(distinct id) from diagnostic_thread_state_snapshot", Long.class)).isEqualTo(2L);
        } finally {
            // setup takes the saved dialect object; set above takes a dialect name.
            DialectRegistry.setup(before);
        }
    }

    @Test
    void daosReadTheDictionaryFlagEveryRowOfAnExternalIdAndAProfileWithoutElements() {
        RuntimeDialect before = DialectRegistry.getDialect();
        DialectRegistry.set("h2");
        try (HikariDataSource ds = TestDatabase.create("flags", "/db/rows.sql")) {
            // Marks parameter 13 as a dictionary, so the read below must report isDictionary true.
            TestDatabase.update(ds, "update parameter set dictionary = 1 where id = 13");
            // Adds a second row to parameter 13 with the same level2 '@1' as a seeded row.
            // Resolution must fill every row that shares it, so "Motor insurance" appears twice.
            TestDatabase.update(ds, "insert into parameterentry (parameter_id, level1, level2) values (13, 'VAN', '@1')");
            // The EMPTY profile has one type and no elements, yet getProfileLastUpdates must still
            // list it beside DEMO.
            TestDatabase.update(ds, "insert into domaintype (id, code, name, profile_code) values (9, 'T', 'T', 'EMPTY')");

            Parameter label = new ParameterJdbcDao(ds, CI).getParameter("demo.label", null, 0);
            assertThat(label.isDictionary()).isTrue();
            // demo.label reads as not nullable.
            assertThat(label.isNullable()).isFalse();
            new ExternalStorageDao(ds, CI).resolveExternalValues(label);
            assertThat(label.getEntries()).extracting(e -> e.getLevels()[1])
                    .containsExactlyInAnyOrder("Motor insurance", "Motor insurance", "Other insurance");
            assertThat(new DomainCacheJdbcDao(ds, CI, new VersionJdbcDao(ds, CI)).getProfileLastUpdates())
                    .containsOnlyKeys("DEMO", "EMPTY");
        } finally {
            DialectRegistry.setup(before);
        }
    }
}
