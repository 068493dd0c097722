package io.oblevik.runtime.engine.core;

import io.oblevik.runtime.SnapshotTestEngine;
import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.core.OblevikEngine;
import io.oblevik.runtime.core.datasource.snapshot.function.FunctionNotFoundInSnapshotException;
import io.oblevik.runtime.engine.core.function.FunctionInvocationException;
import io.oblevik.runtime.engine.core.output.ParamValue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The engine that {@code OblevikEngineFactory.create()} builds, over the test snapshot.
 */
class TordeTraEngineTest {

    private static SnapshotTestEngine snapshot;
    private static OblevikEngine engine;

    @BeforeAll
    static void start() {
        snapshot = SnapshotTestEngine.create();
        engine = snapshot.engine();
    }

    @AfterAll
    static void stop() {
        snapshot.close();
    }

    private static OblevikContext ctx(String product, String channel) {
        return new OblevikContext().set("product", product).set("channel", channel);
    }

    @ParameterizedTest(name = "{0}/{1} -> {2}")
    @CsvSource({
            "CAR,  WEB,    1.5",    // specific row, channel in WEB,MOBILE
            "BOAT, WEB,    2.0",    // default row
            "CAR,  PHONE,     ",    // CAR rows only, none for PHONE: no row, nullable -> empty
    })
    void getMatchesSpecificDefaultAndNoRow(String product, String channel, BigDecimal rate) {
        ParamValue value = engine.get("demo.rate", ctx(product, channel));

        assertThat(value.isEmpty()).isEqualTo(rate == null);
        if (rate != null) {
            assertThat(value.getBigDecimal("rate")).isEqualByComparingTo(rate);
        }
    }

    @Test
    void callRunsGroovyWithArguments() {
        // the function logs, which asks the engine for the log level parameter the snapshot doesn't have
        Object premium = engine.call("demo.premium", ctx("CAR", "WEB"), new BigDecimal("100"));

        assertThat(((Number) premium).doubleValue()).isEqualTo(150.0);
    }

    @Test
    void callRunsRhinoWithArgumentsAndGlobals() {
        Object rounded = engine.call("demo.round2", ctx("CAR", "AGENT"), new BigDecimal("1.111"));

        assertThat(((Number) rounded).doubleValue()).isEqualTo(1.33);
    }

    @Test
    void unknownNamesFail() {
        assertThatThrownBy(() -> engine.get("demo.missing", ctx("CAR", "WEB"))).isInstanceOf(UnknownParameterException.class);
        // the snapshot reports an unknown function with its own exception
        assertThatThrownBy(() -> engine.call("demo.missing", ctx("CAR", "WEB"))).isInstanceOf(FunctionNotFoundInSnapshotException.class);
    }

    @ParameterizedTest(name = "{0} {1}={2} -> {3}")
    @CsvSource({
            "demo.standard, product, CAR,   OC AC",       // STANDARD: specific rows shadow the default row; two rows
            "demo.union,    product, CAR,   OC AC NNW",   // UNION: specific and default rows
            "demo.standard, product, BOAT,  NNW",
            "demo.offline,  channel, AGENT, offline",     // reverse matcher: not in WEB,MOBILE
            "demo.segment,  age,     18,    young",
            "demo.segment,  age,     ,      unknown",     // no input matches the null cell
            "demo.segment,  age,     40,    adult",
    })
    void matchingRules(String parameter, String property, String input, String expected) {
        OblevikContext ctx = new OblevikContext().set(property, "age".equals(property) && input != null ? Integer.valueOf(input) : input);

        List<String> rows = engine.get(parameter, ctx).stream().map(row -> row.getString(0)).toList();

        assertThat(rows).containsExactly(expected.split(" "));
    }

    @Test
    void noRowOfParameterThatIsNotNullableFails() {
        // WEB is in the list, so the reverse matcher rejects the only row
        assertThatThrownBy(() -> engine.get("demo.offline", new OblevikContext().set("channel", "WEB")))
                .isInstanceOf(ParameterValueNotFoundException.class);
    }

    @Test
    void matrixOfOnlyCommentAndLabelsHasNoRows() {
        assertThat(engine.get("demo.empty", new OblevikContext()).isEmpty()).isTrue();
    }

    @Test
    void failingLevelCreatorFailsAsFunctionInvocation() {
        assertThatThrownBy(() -> engine.get("demo.broken", new OblevikContext()))
                .isInstanceOf(FunctionInvocationException.class)
                .hasMessageContaining("level x");
    }
}
