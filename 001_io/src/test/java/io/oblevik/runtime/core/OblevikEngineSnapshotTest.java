/*
 * Checks the engine's public jobs against the test snapshot, then the selection and matching rules
 * behind them. One engine is shared by the whole class. Each test may change that engine's
 * per-thread versions or date, and the @AfterEach hook resets them. Tests that need a changed
 * snapshot copy it into a temporary directory, edit files there and build their own engine in
 * try-with-resources, so the shared one is never touched. Expected values come from the snapshot's
 * contents: tariff 10 or 20 for versions 1 and 2 of R1, and "bonus v1" or "bonus v2" for R2.
 */
package io.oblevik.runtime.core;

import io.oblevik.runtime.SnapshotTestEngine;
import io.oblevik.runtime.builtin.executor.UtilFunctionExecutorImpl;
import io.oblevik.runtime.core.datasource.snapshot.OblevikSnapshotDataSource;
import io.oblevik.runtime.core.datasource.snapshot.IncorrectSnapshotException;
import io.oblevik.runtime.core.datasource.snapshot.domain.ImportSnapshotException;
import io.oblevik.runtime.core.datasource.snapshot.function.FunctionNotFoundInSnapshotException;
import io.oblevik.runtime.core.datasource.snapshot.function.MissingFunctionAttributeException;
import io.oblevik.runtime.core.datasource.snapshot.parameter.ParameterNotFoundInSnapshotException;
import io.oblevik.runtime.dao.parameter.ParameterDao;
import io.oblevik.runtime.engine.core.ParamEngineRuntimeConfig;
import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.exception.AmbiguousProfileException;
import io.oblevik.runtime.exception.ImportException;
import io.oblevik.runtime.flow.FlowResult;
import io.oblevik.runtime.flow.trace.TransitionEvent;
import io.oblevik.runtime.model.DomainObject;
import io.oblevik.runtime.model.Type;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Each job of the engine that {@code OblevikEngineFactory.create()} builds over the test snapshot (profile DEMO,
 * region R1 with a schedule, region R2 without one), then the rules behind them.
 */
class OblevikEngineSnapshotTest {

    /**
     * Created once in start and closed once in stop; it owns the engine below, so the engine must
     * not be used after stop.
     */
    private static SnapshotTestEngine snapshot;
    private static OblevikEngine engine;

    /**
     * A single engine for all tests keeps the snapshot load to one per class, which is why
     * per-test state has to be reset after each test.
     */
    @BeforeAll
    static void start() {
        snapshot = SnapshotTestEngine.create();
        engine = snapshot.engine();
    }

    @AfterAll
    static void stop() {
        snapshot.close();
    }

    /**
     * Without this reset, a test that selects R1 version 2 would leave every later tariff
     * assertion reading 20 instead of 10.
     */
    @AfterEach
    void clearSetup() {
        engine.clearEffectiveSetup();
    }

    /**
     * Builds a new context on each call, so no test can alter the context another test sees;
     * amount 100 is the input the cascade and flow figures are derived from.
     */
    private static OblevikContext car() {
        return new OblevikContext().set("product", "CAR").set("channel", "WEB").set("amount", new BigDecimal("100"));
    }

    /**
     * Turns "yyyy-MM-dd" into a Date at local midnight in the system zone; for example,
     * "2099-01-01" becomes the start of the first day of R1's version 2.
     */
    private static Date date(String ymd) {
        return Date.from(LocalDate.parse(ymd).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    @Test
    void getReadsTypedOutputsByNameFromSeveralRows() {
        ParamValue value = engine.get("demo.product", car());

        // Two rows come back: the getters called on the ParamValue itself read row 0 ("Car"), and
        // row(1) is the "Van" row.
        assertThat(value.size()).isEqualTo(2);
        assertThat(value.getString("label")).isEqualTo("Car");
        assertThat(value.getBigDecimal("price")).isEqualByComparingTo("1200.50");
        assertThat(value.getInteger("seats")).isEqualTo(5);
        assertThat(value.getBoolean("electric")).isTrue();
        assertThat(value.getLocalDate("launched")).isEqualTo(LocalDate.of(2024, 3, 1));
        assertThat(value.getLocalDatetime("updated")).isEqualTo(LocalDateTime.of(2024, 3, 1, 10, 15));
        assertThat(value.row(0).getStringArray("covers")).containsExactly("OC", "AC");
        MultiValue van = value.row(1);
        assertThat(van.getString("label")).isEqualTo("Van");
        assertThat(van.getStringArray("covers")).containsExactly("OC");
    }

    @ParameterizedTest
    @ValueSource(strings = {"demo.describe", "demo.describeJs"})
    void callRunsGroovyAndRhinoWithTheRegisteredGlobals(String function) {
        // str, math, date, util, type, the domain and the engine reading a parameter
        Object line = engine.call(function, car(), "anna", new BigDecimal("12.34"));

        // Both the Groovy and the JavaScript version must produce the same line, so a change to
        // one script's globals shows up as a mismatch here.
        assertThat(line).isEqualTo("Anna 12.3 2024 CAR 7 10");
    }

    @Test
    void flowRunsActionsFollowsConditionAndReturnsVariables() {
        // The argument 1000 drives the flow through its "cap" node; compare the run with 100
        // further down, where "capped" never appears.
        FlowResult result = engine.flow("demo.quote", car(), new BigDecimal("1000"));

        assertThat(result.getResult()).containsOnlyKeys("rate", "premium", "capped").containsEntry("capped", true);
        assertThat((BigDecimal) result.getResult().get("rate")).isEqualByComparingTo("1.5");
        assertThat(((Number) result.getResult().get("premium")).intValue()).isEqualTo(1000);
        // Only transition events are kept, and exactly one must lead to "cap", so the flow takes a
        // single conditional step.
        assertThat(result.getTrace().getEvents())
                .filteredOn(TransitionEvent.class::isInstance)
                .extracting(event -> ((TransitionEvent) event).getTargetId())
                .containsExactly("cap");
        assertThat(result.print(true)).contains("capped", "= true");
    }

    @Test
    void getDomainGivesAttributesChildrenAndReferences() {
        DomainObject car = engine.getDomain("DEMO", "/products[CAR]");

        assertThat(car.getName()).isEqualTo("Car");
        assertThat(car.getDescription()).isEqualTo("Motor insurance");
        // Attribute getters take the context, because an attribute value may be computed from it
        // rather than stored.
        assertThat(car.getAttrString("label", car())).isEqualTo("Car insurance");
        assertThat(car.getAttrInteger("tariff", car())).isEqualTo(10);
        assertThat(car.getAttrDecimal("premium", car())).isEqualByComparingTo("150");
        assertThat(car.isLocalAttr("note")).isTrue();
        assertThat(car.getDynamicAttribute("note").getString(car())).isEqualTo("local");
        assertThat(car.getChildren("covers")).extracting(DomainObject::getName)
                .containsExactlyInAnyOrder("Third party liability", "Fire");
        DomainObject fire = engine.getDomain("DEMO", "/products[CAR]/covers[FIRE]");
        // FIRE is reached under CAR but defined under HOME, so getPath gives where it is defined
        // and getCallPath gives the path used to reach it.
        assertThat(fire.getPath()).isEqualTo("/products[HOME]/covers[FIRE]");
        assertThat(fire.getCallPath()).isEqualTo("/products[CAR]/covers[FIRE]");
        // An unknown element yields null rather than an exception.
        assertThat(engine.getDomain("DEMO", "/products[BOAT]")).isNull();
    }

    @Test
    void effectiveVersionsAndDatePerThreadUntilCleared() {
        // With nothing set, R1's schedule selects version 1 for today (tariff 10) and R2 gives
        // "bonus v2".
        assertThat(engine.get("demo.tariff", car()).getInteger()).isEqualTo(10);
        assertThat(engine.call("demo.bonus", car())).isEqualTo("bonus v2");
        assertThat(engine.getDomain("DEMO", "/products[BIKE]")).isNull();     // an element of R1 version 2 only

        engine.setEffectiveVersion("DEMO", "R1", "2");
        // The form without a profile has to find the profile that owns R2 itself; the ambiguity
        // test below shows when it cannot.
        engine.setEffectiveVersion("R2", "1");
        assertThat(engine.get("demo.tariff", car()).getInteger()).isEqualTo(20);
        assertThat(engine.call("demo.bonus", car())).isEqualTo("bonus v1");
        assertThat(engine.getDomain("DEMO", "/products[BIKE]").getName()).isEqualTo("Bike");
        // Clearing one region leaves the other region's choice in place, so the tariff stays at
        // 20.
        engine.clearEffectiveVersion("R2");
        assertThat(engine.call("demo.bonus", car())).isEqualTo("bonus v2");
        assertThat(engine.get("demo.tariff", car()).getInteger()).isEqualTo(20);
        engine.clearEffectiveVersion("DEMO", "R1");
        assertThat(engine.get("demo.tariff", car()).getInteger()).isEqualTo(10);
        assertThat(engine.getDomain("DEMO", "/products[BIKE]")).isNull();

        // A date far past 2099-01-01 makes R1's schedule select version 2, and domain attributes
        // follow the same choice.
        engine.setEffectiveDate(date("2099-06-01"));
        assertThat(engine.get("demo.tariff", car()).getInteger()).isEqualTo(20);
        assertThat(engine.getDomain("DEMO", "/products[CAR]").getAttrInteger("tariff", car())).isEqualTo(20);
        engine.clearEffectiveDate();
        assertThat(engine.get("demo.tariff", car()).getInteger()).isEqualTo(10);

        engine.setEffectiveVersion("DEMO", "R1", "2");
        engine.setEffectiveVersion("DEMO", "R2", "1");
        // Clears the versions of every region at once, unlike clearEffectiveVersion, which clears
        // a single region.
        engine.clearEffectiveVersions();
        assertThat(engine.get("demo.tariff", car()).getInteger()).isEqualTo(10);
        assertThat(engine.call("demo.bonus", car())).isEqualTo("bonus v2");
    }

    @Test
    void profilesDigestsConfigurationAndThreadCleanUp() {
        engine.getDomain("DEMO", "/products[CAR]");
        assertThat(engine.getExistingProfiles()).containsExactly("DEMO");
        assertThat(engine.getProfiles()).containsExactly("DEMO");

        String bonus = engine.getDigest(Type.FUNCTION, "demo.bonus");
        // A digest is 40 lowercase hex characters.
        assertThat(bonus).matches("[0-9a-f]{40}");
        assertThat(engine.getDigest(Type.FLOW, "demo.quote")).matches("[0-9a-f]{40}");
        // the flow demo.bonus stands beside the function demo.bonus, in the same versions of R2
        String flow = engine.getDigest(Type.FLOW, "demo.bonus");
        assertThat(flow).matches("[0-9a-f]{40}").isNotEqualTo(bonus);
        Object ran = engine.flow("demo.bonus", car()).getResult().get("bonus");
        // After R2 switches to version 1, the function digest, the flow digest and the flow's
        // output must all change, so digests follow the selected version.
        engine.setEffectiveVersion("R2", "1");
        assertThat(engine.getDigest(Type.FUNCTION, "demo.bonus")).matches("[0-9a-f]{40}").isNotEqualTo(bonus);
        assertThat(engine.flow("demo.bonus", car()).getResult().get("bonus")).isNotEqualTo(ran);
        assertThat(engine.getDigest(Type.FLOW, "demo.bonus")).isNotEqualTo(flow);

        // Reading demo.rate first is what places it in the parameter cache checked below.
        engine.get("demo.rate", car());
        ParamEngineRuntimeConfig config = engine.runtimeConfiguration();
        assertThat(config.getInvokers()).containsOnlyKeys("prop", "rhino", "groovy", "flow");
        assertThat(config.getParamCache().get("demo.rate")).isNotNull();

        // The R2 version 1 set earlier in this test still holds afterwards, so this cleanup does
        // not reset the effective setup.
        engine.cleanUpThreadResources();
        assertThat(engine.call("demo.bonus", car())).isEqualTo("bonus v1");
    }

    @Test
    void zippedSnapshotGivesTheSameAnswers(@TempDir Path tmp) {
        // A LinkedHashMap keeps insertion order, so "version" runs before "schedule"; the reset
        // after each question stops the version chosen there from turning the schedule answer into
        // 20.
        Map<String, Function<OblevikEngine, Object>> questions = new LinkedHashMap<>();
        questions.put("get", e -> e.get("demo.product", car()).stream().map(MultiValue::toStringInline).toList());
        questions.put("cascade", e -> e.get("demo.cascade", car()).row().toStringInline());
        questions.put("call", e -> e.call("demo.describeJs", car(), "anna", BigDecimal.ONE));
        questions.put("flow", e -> e.flow("demo.quote", car(), BigDecimal.TEN).getResult());
        questions.put("domain", e -> e.getDomain("DEMO", "/products[CAR]").getChildren("covers").size());
        questions.put("version", e -> {
            e.setEffectiveVersion("DEMO", "R1", "2");
            return e.get("demo.tariff", car()).getInteger();
        });
        questions.put("schedule", e -> e.get("demo.tariff", car()).getInteger());

        try (SnapshotTestEngine zipped = SnapshotTestEngine.create(
                SnapshotTestEngine.zip(SnapshotTestEngine.snapshotDir(), tmp.resolve("snapshot.zip")), factory -> { })) {
            questions.forEach((question, ask) -> {
                Object expected = ask.apply(engine);
                engine.clearEffectiveSetup();
                Object actual = ask.apply(zipped.engine());
                zipped.engine().clearEffectiveSetup();
                // isNotNull stops two null answers from passing as equal.
                assertThat(actual).as(question).isNotNull().isEqualTo(expected);
            });
        }
    }

    @Test
    void versionThatDoesNotExistFails() {
        // Setting a version that does not exist is accepted here; the failure comes only when a
        // parameter or function is looked up.
        engine.setEffectiveVersion("DEMO", "R1", "9");
        engine.setEffectiveVersion("DEMO", "R2", "9");

        assertThatThrownBy(() -> engine.get("demo.tariff", car()))
                .isInstanceOf(ParameterNotFoundInSnapshotException.class)
                .hasMessageStartingWith("Parameter demo.tariff (version: 9) not found in snapshot");
        assertThatThrownBy(() -> engine.call("demo.bonus", car()))
                .isInstanceOf(FunctionNotFoundInSnapshotException.class)
                .hasMessageStartingWith("Function demo.bonus (version: 9) not found in snapshot");
    }

    @Test
    void regionOfTwoProfilesIsAmbiguous(@TempDir Path tmp) throws IOException {
        // An empty version file for R2 under a second profile OTHER is enough to make R2 belong to
        // two profiles.
        File dir = SnapshotTestEngine.copyOf(tmp);
        Path other = tmp.resolve("@profiles/OTHER/@regions/R2/@versions/1.ver");
        Files.createDirectories(other.getParent());
        Files.createFile(other);

        try (SnapshotTestEngine two = SnapshotTestEngine.create(dir, factory -> { })) {
            assertThatThrownBy(() -> two.engine().setEffectiveVersion("R2", "1"))
                    .isInstanceOf(AmbiguousProfileException.class)
                    .hasMessageContaining("unable to select specific profile for given regionCode and version");
            // with a profile there is nothing to choose
            two.engine().setEffectiveVersion("DEMO", "R2", "1");
            assertThat(two.engine().call("demo.bonus", car())).isEqualTo("bonus v1");
        }
    }

    /**
     * Each row gives a file path relative to the snapshot, its content, the job that makes the
     * engine read it, the simple name of the exception and part of its message.
     */
    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', value = {
            "@functions/@global/demo/headless.groovy | return 1 | call | MissingFunctionAttributeException | Missing attribute for file: ",
            "@functions/@global/demo/notes.txt | notes | call | IncorrectSnapshotException | Unsupported functions with extension notes.txt",
            "@domains/DEMO/@conf/products/CAR/notes.md | notes | domain | ImportSnapshotException | File is not supported: ",
            "@domains/DEMO/@conf/products/CAR/covers/AC/reference.txt | /products[HOME]/covers[FIRE] | domain | ImportException | "
                    + "Reference path element: 'FIRE' defined in file is not the same as directory name: 'AC'",
            "@domains/DEMO/@def/DEMO.xml | <domainDefinition><exportType>NONE</exportType><domainTypes/></domainDefinition> | domain "
                    + "| ImportException | The XML file does not match its schema.",
    })
    void malformedFileFailsWithTheReadersException(String file, String content, String job, String exception, String message,
                                                   @TempDir Path tmp) throws IOException {
        File dir = SnapshotTestEngine.copyOf(tmp);
        Files.createDirectories(tmp.resolve(file).getParent());
        // The trailing newline is added to every content cell, so each written file ends with a
        // line break.
        Files.writeString(tmp.resolve(file), content + "\n");
        // CSV cells cannot hold classes, so exception names are mapped to classes here.
        Map<String, Class<?>> exceptions = Map.of(
                "MissingFunctionAttributeException", MissingFunctionAttributeException.class,
                "IncorrectSnapshotException", IncorrectSnapshotException.class,
                "ImportSnapshotException", ImportSnapshotException.class,
                "ImportException", ImportException.class);

        try (SnapshotTestEngine broken = SnapshotTestEngine.create(dir, factory -> { })) {
            OblevikEngine e = broken.engine();
            assertThatThrownBy(() -> {
                // Both "call" rows ask for demo.headless; in the notes.txt row the failure comes
                // from the unsupported file in the functions directory, not from a missing
                // function.
                if (job.equals("call")) {
                    e.call("demo.headless", car());
                } else {
                    e.getDomain("DEMO", "/products[CAR]");
                }
            }).isInstanceOf(exceptions.get(exception)).hasMessageContaining(message);
        }
    }

    // the rules

    @ParameterizedTest(name = "{0} {1}")
    @CsvSource({
            "2019-06-01,  , 10",   // before the schedule: the version in force now
            "2020-01-01,  , 10",   // first day of version 1
            "2098-12-31,  , 10",
            "2099-01-01,  , 20",   // first day of version 2
            "2099-01-01, 1, 10",   // a version set for the region wins over the date
            "          , 2, 20",
    })
    void versionByDateOrExplicitVersion(String date, String version, int tariff) {
        // An empty CSV cell arrives as null, so only the date or version given in the row is
        // applied; the last row sets only version 2.
        if (date != null) {
            engine.setEffectiveDate(date(date));
        }
        if (version != null) {
            engine.setEffectiveVersion("DEMO", "R1", version);
        }

        assertThat(engine.get("demo.tariff", car()).getInteger()).isEqualTo(tariff);
    }

    @ParameterizedTest(name = "age={0} channel={1} tags={2} code={3}")
    @CsvSource({
            "18, WEB,   C,   BOAT-1, between/ie between/ii contains/none",
            "30, AGENT, A,   CAR-12, between/ei between/ii not-in contains/any text/regex text/like",
            "5,  WEB,   'A,B', CARX, contains/any contains/all text/like",
    })
    void eachRegisteredMatcher(int age, String channel, String tags, String code, String matched) {
        // The value 'A,B' is quoted so it stays one CSV cell.
        OblevikContext ctx = new OblevikContext().set("age", age).set("channel", channel).set("tags", tags).set("code", code);

        // The expected column is a space-separated list of matcher names, and containsExactly also
        // checks their order.
        assertThat(engine.get("demo.match", ctx).stream().map(row -> row.getString("matcher")))
                .containsExactly(matched.split(" "));
    }

    @Test
    void cellsReferToAParameterAFunctionAndUtilFunctions() {
        ParamValue value = engine.get("demo.cascade", car());

        assertThat(value.getBigDecimal("rate")).isEqualByComparingTo("1.5");          // $p demo.rate[rate]
        assertThat(value.getBigDecimal("premium")).isEqualByComparingTo("150");       // $f demo.premium(ctx:amount)
        // Amount 100 from car() plus 5 gives 105.
        assertThat(value.getBigDecimal("raised")).isEqualByComparingTo("105");        // $u add(amount, 5)
        assertThat(value.getBoolean("blank")).isFalse();                              // $u isBlank(channel)
    }

    @Test
    void utilFunctionsCompareDecimalsByValueAndFormatToAPrecision() {
        OblevikContext ctx = new OblevikContext().set("amount", new BigDecimal("2.5")).set("half", new BigDecimal("0.5"))
                .set("odd", new BigDecimal("4.2"));
        // The expected text uses the default locale's decimal separator, because format renders
        // with it.
        char point = DecimalFormatSymbols.getInstance().getDecimalSeparator();

        // 2.5 equals "2.50" by value even though the scales differ, and 4.2 at precision 0 becomes
        // "4".
        assertThat(UtilFunctionExecutorImpl.INSTANCE.execute("equals", ctx, new Object[]{"amount", "2.50"})).isEqualTo(true);
        assertThat(UtilFunctionExecutorImpl.INSTANCE.execute("format", ctx, new Object[]{"half", "2"})).isEqualTo("0" + point + "50");
        assertThat(UtilFunctionExecutorImpl.INSTANCE.execute("format", ctx, new Object[]{"odd", "0"})).isEqualTo("4");
    }

    @Test
    void snapshotDaosMatchAnyOfSeveralLevelValuesAndListNoArgumentOfAFunctionWithoutOne(@TempDir Path tmp) throws IOException {
        File dir = SnapshotTestEngine.copyOf(tmp);
        // The header declares an empty arguments list, which the function DAO must return as
        // empty.
        Files.writeString(tmp.resolve("@functions/@global/demo/noArgs.groovy"), "/*\ndescription = \"No arguments\"\narguments = []\n*/\nreturn 1\n");
        // Reads the snapshot through the data source directly, without building an engine.
        OblevikSnapshotDataSource source = new OblevikSnapshotDataSource(dir);
        ParameterDao parameters = source.getParamDao();
        int rate = parameters.getParameter("demo.rate", null, 0).getId();

        // Each inner array lists values a level may match; {"CAR", "*"} selects the three
        // demo.rate entries that match either value.
        assertThat(parameters.findEntries(rate, new String[][]{{"CAR", "*"}})).hasSize(3);
        assertThat(source.getFunctionDao().getArgumentsForFunction("demo.noArgs")).isEmpty();
    }

    @Test
    void validatedArgumentsAreConvertedAndMayBeNull() {
        try (SnapshotTestEngine validated = SnapshotTestEngine.create(SnapshotTestEngine.snapshotDir(),
                factory -> factory.setValidateFunctionArgumentsDataTypes(true))) {
            // With validation on, the string "2" is converted before demo.round2 runs and gives
            // 3.0.
            assertThat(((Number) validated.engine().call("demo.round2", car(), "2")).doubleValue()).isEqualTo(3.0);
            // The cast makes null a single varargs element rather than a null array; the validated
            // null argument then yields zero.
            assertThat(((Number) validated.engine().call("demo.round2", car(), (Object) null)).doubleValue()).isZero();
        }
    }

    @Test
    void flowHandsANullArgumentToItsActions(@TempDir Path tmp) throws IOException {
        File dir = SnapshotTestEngine.copyOf(tmp);
        // The flow takes input x, passes it to demo.round2 and stores the output in the returned
        // variable "scaled".
        Files.writeString(tmp.resolve("@flows/@global/demo/scaled.flow"), String.join("\n",
                "/*", "description = \"demo.round2 of the argument\"", "arguments = []", "*/",
                "{\"version\": \"1\", \"arguments\": [\"x\"], \"startNodeId\": \"n\",",
                " \"variables\": [{\"name\": \"scaled\", \"type\": \"number\", \"value\": null, \"returned\": true}],",
                " \"nodes\": [{\"id\": \"n\", \"actions\": [{\"type\": \"FUNCTION\", \"value\": \"demo.round2\", \"outputVariable\": \"scaled\",",
                "   \"arguments\": [{\"source\": \"INPUT\", \"value\": \"x\"}]}], \"links\": [], \"defaultNextNode\": null}]}"));

        try (SnapshotTestEngine scaled = SnapshotTestEngine.create(dir, factory -> { })) {
            // As with round2 above, the cast passes one null argument, which the FUNCTION action
            // must forward to demo.round2.
            assertThat(((Number) scaled.engine().flow("demo.scaled", car(), (Object) null).getResult().get("scaled")).intValue()).isZero();
        }
    }

    @Test
    void flowStartsEachRunFromTheDeclaredVariables() {
        // The first run sets "capped" to true; the second run with 100 must not see it, so
        // variables start from their declared values on each run.
        engine.flow("demo.quote", car(), new BigDecimal("1000"));

        FlowResult second = engine.flow("demo.quote", car(), new BigDecimal("100"));

        assertThat(second.getResult()).containsOnlyKeys("rate", "premium");
        // 100 times rate 1.5 gives 150, which stays below the cap.
        assertThat(((Number) second.getResult().get("premium")).intValue()).isEqualTo(150);
    }
}
