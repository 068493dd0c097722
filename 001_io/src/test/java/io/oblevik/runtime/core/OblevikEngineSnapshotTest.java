package io.oblevik.runtime.core;

import io.oblevik.runtime.SnapshotTestEngine;
import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.flow.FlowResult;
import io.oblevik.runtime.model.DomainObject;
import io.oblevik.runtime.model.Type;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Each job of the engine that {@code OblevikEngineFactory.create()} builds over the test snapshot.
 */
class OblevikEngineSnapshotTest {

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

    @AfterEach
    void clearVersions() {
        engine.clearEffectiveSetup();
    }

    private static OblevikContext car() {
        return new OblevikContext().set("product", "CAR").set("channel", "WEB").set("amount", new BigDecimal("100"));
    }

    @Test
    void getReadsTypedOutputsByNameFromSeveralRows() {
        ParamValue value = engine.get("demo.product", car());

        assertThat(value.size()).isEqualTo(2);
        assertThat(value.getString("label")).isEqualTo("Car");
        assertThat(value.getBigDecimal("price")).isEqualByComparingTo("1200.50");
        assertThat(value.getInteger("seats")).isEqualTo(5);
        assertThat(value.getBoolean("electric")).isTrue();
        assertThat(value.getLocalDate("launched")).isEqualTo(LocalDate.of(2024, 3, 1));
        assertThat(value.getLocalDatetime("updated")).isEqualTo(LocalDateTime.of(2024, 3, 1, 10, 15));
        MultiValue van = value.row(1);
        assertThat(van.getString("label")).isEqualTo("Van");
        assertThat(van.getStringArray("covers")).containsExactly("OC");
        assertThat(value.row(0).getStringArray("covers")).containsExactly("OC", "AC");
    }

    @Test
    void getDecodesCellsThatReferToAParameterAFunctionAndUtilFunctions() {
        ParamValue value = engine.get("demo.cascade", car());

        assertThat(value.getBigDecimal("rate")).isEqualByComparingTo("1.5");
        assertThat(value.getBigDecimal("premium")).isEqualByComparingTo("150");
        assertThat(value.getBigDecimal("raised")).isEqualByComparingTo("105");
        assertThat(value.getBoolean("blank")).isFalse();
    }

    @Test
    void callRunsGroovyAndRhinoWithTheRegisteredGlobals() {
        for (String function : List.of("demo.describe", "demo.describeJs")) {
            Object line = engine.call(function, car(), "anna", new BigDecimal("12.34"));

            assertThat(line).as(function).isEqualTo("Anna 12.3 2024 CAR 7 10");
        }
    }

    @Test
    void flowRunsConditionActionAndVariable() {
        FlowResult result = engine.flow("demo.quote", car(), new BigDecimal("1000"));

        assertThat(result.getResult()).containsOnlyKeys("rate", "premium", "capped");
        assertThat((BigDecimal) result.getResult().get("rate")).isEqualByComparingTo("1.5");
        assertThat(((Number) result.getResult().get("premium")).intValue()).isEqualTo(1000);
        assertThat(result.getResult()).containsEntry("capped", true);
        System.out.println(result.print(true));
    }

    @Test
    void getDomainGivesObjectsAttributesChildrenAndReferences() {
        DomainObject car = engine.getDomain("DEMO", "/products[CAR]");

        assertThat(car.getCode()).isEqualTo("CAR");
        assertThat(car.getName()).isEqualTo("Car");
        assertThat(car.getAttrString("label", car())).isEqualTo("Car insurance");
        assertThat(car.getAttrInteger("tariff", car())).isEqualTo(10);
        assertThat(car.getAttrDecimal("premium", car())).isEqualByComparingTo("150");
        System.out.println(car.getChildren("covers"));
        System.out.println(car.getChildren("COVER"));
        System.out.println(engine.getDomain("DEMO", "/products[CAR]/covers[OC]"));
        System.out.println(engine.getDomain("DEMO", "/products[CAR]/covers[FIRE]"));
    }

    @Test
    void versionsAndDates() {
        assertThat(engine.get("demo.tariff", car()).getInteger()).isEqualTo(10);
        assertThat(engine.call("demo.bonus", car())).isEqualTo("bonus v2");
        engine.setEffectiveVersion("DEMO", "R1", "2");
        engine.setEffectiveVersion("R2", "1");
        assertThat(engine.get("demo.tariff", car()).getInteger()).isEqualTo(20);
        assertThat(engine.call("demo.bonus", car())).isEqualTo("bonus v1");
    }

    @Test
    void profilesDigestsConfiguration() {
        engine.getDomain("DEMO", "/products[CAR]");
        System.out.println(engine.getProfiles());
        System.out.println(engine.getExistingProfiles());
        System.out.println(engine.getDigest(Type.FUNCTION, "demo.bonus"));
        System.out.println(engine.getDigest(Type.FLOW, "demo.quote"));
        System.out.println(engine.getDigest(Type.PARAMETER, "demo.rate"));
        System.out.println(engine.runtimeConfiguration().getInvokers().keySet());
        engine.cleanUpThreadResources();
    }
}
