/*
 * Runs the read jobs of one engine against a test database. These are parameter lookups with
 * single and several typed rows, external storage values, Groovy and Rhino calls, a flow, domain
 * objects, and choosing a version by effective date or by region. The database, factory and engine
 * are built once for the class and shared by every test. The effective setup is cleared after each
 * test so that a chosen date or version does not carry over.
 */
package io.oblevik.runtime.core;

import com.zaxxer.hikari.HikariDataSource;
import io.oblevik.runtime.dao.TestDatabase;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.flow.FlowResult;
import io.oblevik.runtime.model.DomainAttribute;
import io.oblevik.runtime.model.DomainObject;
import io.oblevik.runtime.model.Type;
import io.oblevik.runtime.sql.DialectRegistry;
import io.oblevik.runtime.sql.dialect.H2RuntimeDialect;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The jobs of an engine that {@link OblevikEngineFactory} builds on a database, from the rows of
 * {@code db/rows.sql}.
 */
class DatabaseEngineTest {

    private static HikariDataSource ds;
    private static OblevikEngineFactory factory;
    private static OblevikEngine engine;

    @BeforeAll
    static void start() {
        ds = TestDatabase.create("engine", "/db/rows.sql");
        // the registry is global: clear it so the factory detects the dialect from the pool's URL
        DialectRegistry.setup(null);
        factory = new OblevikEngineFactory(ds);
        engine = factory.create();
    }

    @AfterAll
    static void stop() {
        // The factory is destroyed while the pool it was built on is still open.
        factory.destroy();
        ds.close();
    }

    @AfterEach
    void clearVersions() {
        // Undoes the effective date and versions set in
        // versionComesFromTheScheduleAtTheEffectiveDateOrIsSetForTheRegion.
        engine.clearEffectiveSetup();
    }

    private static OblevikContext ctx(String product, String channel) {
        // A null channel is set as is, for the lookups that do not depend on channel.
        return new OblevikContext().set("product", product).set("channel", channel);
    }

    @Test
    void getReadsTheParameterAndItsDefaultRowFromTheDatabase() {
        // Since start cleared the registry, this shows the H2 dialect was detected from the pool's
        // URL.
        assertThat(DialectRegistry.getDialect()).isInstanceOf(H2RuntimeDialect.class);
        assertThat(engine.get("demo.rate", ctx("CAR", "WEB")).getBigDecimal("rate")).isEqualByComparingTo("1.5");
        // BOAT has no row of its own, so its 2.0 comes from the default row.
        assertThat(engine.get("demo.rate", ctx("BOAT", "WEB")).getBigDecimal("rate")).isEqualByComparingTo("2.0");
    }

    @Test
    void getGivesSeveralTypedRows() {
        ParamValue covers = engine.get("demo.covers", ctx("CAR", null));

        assertThat(covers.size()).isEqualTo(2);
        assertThat(covers.rows()).extracting(r -> r.getString("cover")).containsExactly("OC", "AC");
        // Rows are indexed from 0, so row(1) is the AC cover and row(0) the OC cover.
        assertThat(covers.row(1).getHolder("limit").getInteger()).isEqualTo(5000);
        assertThat(covers.row(0).getHolder("since").getLocalDate()).isEqualTo(LocalDate.of(2020, 1, 1));
    }

    @ParameterizedTest(name = "{0} -> {1}")
    @CsvSource({"CAR, Motor insurance", "BOAT, Other insurance"})
    void getReadsExternalStorageValues(String product, String label) {
        assertThat(engine.get("demo.label", ctx(product, null)).getString("label")).isEqualTo(label);
    }

    @Test
    void callRunsGroovyAndRhino() {
        Object premium = engine.call("demo.premium", ctx("CAR", "WEB"), new BigDecimal("100"));
        Object twice = engine.call("demo.twice", ctx("CAR", "WEB"), 21);

        // The results are cast to Number and compared as doubles, so neither script has to return
        // a particular numeric type.
        assertThat(((Number) premium).doubleValue()).isEqualTo(150.0);
        assertThat(((Number) twice).doubleValue()).isEqualTo(42.0);
    }

    @Test
    void flowRunsItsNodes() {
        FlowResult result = engine.flow("demo.quote", ctx("CAR", "AGENT"), new BigDecimal("100"));

        // With channel AGENT the rate is 1.2, and the premium of 120.0 equals the input 100 times
        // that rate.
        assertThat(((Number) result.getResult().get("rate")).doubleValue()).isEqualTo(1.2);
        assertThat(((Number) result.getResult().get("premium")).doubleValue()).isEqualTo(120.0);
    }

    @Test
    void getDomainReadsTheElementsOfAProfile() {
        // Domain objects are addressed by profile code and a path; "/products[CAR]" selects the
        // CAR product in profile DEMO.
        DomainObject car = engine.getDomain("DEMO", "/products[CAR]");

        assertThat(car.getName()).isEqualTo("Car");
        assertThat(car.getAttrDecimal("rate", ctx("CAR", "WEB"))).isEqualByComparingTo("1.5");
        assertThat(car.getDynamicAttributes()).extracting(DomainAttribute::getCode).containsExactly("label");
        assertThat(engine.getProfiles()).containsExactly("DEMO");
    }

    @Test
    void versionComesFromTheScheduleAtTheEffectiveDateOrIsSetForTheRegion() {
        OblevikContext ctx = ctx("CAR", "WEB");
        // A date far ahead selects the later scheduled version, giving rate 3.0 and digest
        // rate-v2. The current date gives rate-v1 and 1.5.
        engine.setEffectiveDate(java.sql.Timestamp.valueOf("2100-06-01 00:00:00"));
        assertThat(engine.get("demo.rate", ctx).getBigDecimal("rate")).isEqualByComparingTo("3.0");
        assertThat(engine.getDigest(Type.PARAMETER, "demo.rate")).isEqualTo("rate-v2");

        engine.setEffectiveDate(new Date());
        assertThat(engine.get("demo.rate", ctx).getBigDecimal("rate")).isEqualByComparingTo("1.5");
        assertThat(engine.getDigest(Type.PARAMETER, "demo.rate")).isEqualTo("rate-v1");

        // The date is cleared first so that only the version set for region R1 decides, and
        // version 2 again gives 3.0.
        engine.clearEffectiveDate();
        engine.setEffectiveVersion("R1", "2");
        assertThat(engine.get("demo.rate", ctx).getBigDecimal("rate")).isEqualByComparingTo("3.0");
        // This form also names profile DEMO, and version 1 brings the rate back to 1.5.
        engine.setEffectiveVersion("DEMO", "R1", "1");
        assertThat(engine.get("demo.rate", ctx).getBigDecimal("rate")).isEqualByComparingTo("1.5");
    }
}
