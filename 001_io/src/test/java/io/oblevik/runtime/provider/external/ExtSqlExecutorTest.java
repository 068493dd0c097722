/*
 * Tests ExtSqlExecutor against an in-memory H2 database created anew for each test, holding a rate
 * table of three rows and registered under the data source code EXT. The parameter helper
 * describes that table as a parameter with code and age as its input levels and val as its output.
 * It also sets three queries: one loads all rows, one looks rows up through named arguments, and
 * one feeds the fingerprint. The clock is fixed so that the fingerprint's load time can be
 * checked.
 */
package io.oblevik.runtime.provider.external;

import io.oblevik.runtime.core.extdatasource.ExternalDataSourceProvider;
import io.oblevik.runtime.dao.util.StdConnectionInterceptor;
import io.oblevik.runtime.diagnostic.InternalEvent;
import io.oblevik.runtime.diagnostic.OblevikFlightRecorder;
import io.oblevik.runtime.engine.core.parameter.ParameterEntry;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.model.Parameter;
import io.oblevik.runtime.model.ParameterLevel;

import java.sql.Connection;
import java.sql.Statement;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class ExtSqlExecutorTest {

    private final JdbcDataSource dataSource = new JdbcDataSource();
    private final OblevikFlightRecorder recorder = new OblevikFlightRecorder();
    private ExtSqlExecutor executor;

    @BeforeEach
    void setUp() throws Exception {
        // The nanoTime suffix gives every test its own database, and DB_CLOSE_DELAY=-1 keeps the
        // database alive after the setup connection closes; without it the table would be dropped.
        dataSource.setURL("jdbc:h2:mem:ext" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
        try (Connection c = dataSource.getConnection(); Statement s = c.createStatement()) {
            s.execute("create table rate(code varchar(10), age int, val int)");
            s.execute("insert into rate values ('A', 20, 15), ('A', 30, 22), ('B', 20, 30)");
        }
        executor = new ExtSqlExecutor(new ExternalDataSourceProvider().withExternalDataSource("EXT", dataSource),
                new StdConnectionInterceptor(), recorder);
        executor.setClock(() -> 1000L);
    }

    @Test
    void loadsTheWholeMatrixAndItsFingerprint() {
        Parameter p = parameter("EXT");

        executor.fetchMatrixExt(p);

        // Each entry's levels are joined with "|", so the row ('A', 20, 15) reads "A|20|15"; the
        // order of the rows is not checked.
        assertThat(p.getEntries()).extracting(e -> String.join("|", e.getLevels()))
                .containsExactlyInAnyOrder("A|20|15", "A|30|22", "B|20|30");
        assertThat(p.getExtMatrixFingerprint().getLoadedAt()).isEqualTo(1000L);
        assertThat(recorder.getCount(InternalEvent.EXT_FINGERPRINT_FETCHED, "demo.ext")).isEqualTo(1);
    }

    @Test
    void fingerprintChangesWithTheData() throws Exception {
        Parameter p = parameter("EXT");
        ExtMatrixFingerprint before = executor.fetchMatrixFingerprint(p);
        assertThat(executor.fetchMatrixFingerprint(p).isTheSame(before)).isTrue();

        try (Connection c = dataSource.getConnection(); Statement s = c.createStatement()) {
            // Only B's val changes, and val is one of the columns the fingerprint query reads, so
            // the new fingerprint must differ.
            s.execute("update rate set val = 9 where code = 'B'");
        }

        assertThat(executor.fetchMatrixFingerprint(p).isDifferent(before)).isTrue();
    }

    @Test
    void findsEntriesWithTheInputValuesBoundToNamedArguments() {
        Parameter p = parameter("EXT");

        // The values A and 30 bind to :code and :age in the lookup query, which matches only the
        // row A, 30, 22.
        assertThat(executor.findEntries(p, new String[]{"A", "30"}))
                .extracting(ParameterEntry::getLevels).containsExactly(new String[]{"A", "30", "22"});
        // A lookup returns its rows without storing them on the parameter.
        assertThat(p.getEntries()).isEmpty();
    }

    @Test
    void anUnknownDataSourceIsAnError() {
        assertThatThrownBy(() -> executor.fetchMatrixExt(parameter("OTHER")))
                .isInstanceOf(OblevikRuntimeException.class).hasMessageContaining("OTHER");
    }

    @Test
    void namedArgumentsBecomePlaceholdersOutsideQuotesAndCasts() {
        // Text inside quotes and the :: of a cast stay as they are, while each named argument
        // turns into ? and its name is kept in order; digits and underscores belong to the name,
        // as in age_1.
        ExtSql sql = ExtSqlExecutor.parse("select ':no', x::int from t where a = :code and b >= :age_1");

        assertThat(sql.getSql()).isEqualTo("select ':no', x::int from t where a = ? and b >= ?");
        assertThat(sql.getArgs()).containsExactly("code", "age_1");
    }

    private static Parameter parameter(String dataSourceCode) {
        Parameter p = new Parameter();
        p.setName("demo.ext");
        p.setInputLevels(2);
        p.addLevel(level("code", "string"));
        p.addLevel(level("age", "integer"));
        p.addLevel(level("val", "integer"));
        p.setExternalSource(true);
        p.setExternalDataSource(dataSourceCode);
        p.setExternalInMemQuery("select code, age, val from rate");
        p.setExternalNonMemQuery("select code, age, val from rate where code = :code and age = :age");
        p.setExternalFingerprintQuery("select code, val from rate order by code, age");
        p.postprocess();
        return p;
    }

    private static ParameterLevel level(String name, String type) {
        ParameterLevel level = new ParameterLevel();
        level.setName(name);
        level.setType(type);
        return level;
    }
}
