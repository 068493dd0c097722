/*
 * Checks parameters backed by an ONNX model: score = 2·age + 3·km + 1. It tests a model read from
 * a copied snapshot and one read from a database, and that the get fails when AI models are
 * switched off. It also tests that the get fails on inputs the model cannot take. Each snapshot
 * test writes the model into its own temporary copy before building the engine, and the database
 * test builds and destroys its own factory.
 */
package io.oblevik.runtime.provider.ai;

import com.zaxxer.hikari.HikariDataSource;

import io.oblevik.runtime.SnapshotTestEngine;
import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.core.OblevikEngineFactory;
import io.oblevik.runtime.dao.TestDatabase;
import io.oblevik.runtime.engine.core.output.ParamValue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * AI-model parameters, from the test snapshot and from the database, run by ONNX Runtime in the engine that
 * {@code OblevikEngineFactory.create()} builds. The test writes the model: score = 2·age + 3·km + 1.
 */
class AiModelParameterTest {

    /**
     * The ONNX bytes for a linear model with weights 2 and 3 and bias 1.
     */
    private static final byte[] MODEL = OnnxModels.linear(new float[] {2f, 3f}, 1f);

    @TempDir
    Path dir;

    /**
     * Copies the snapshot into the temporary directory and writes the same model to demo's
     * score.ai and scoreWide.ai. It then builds the engine with AI models on or off.
     */
    private SnapshotTestEngine snapshot(boolean aiModelEnabled) throws IOException {
        File copy = SnapshotTestEngine.copyOf(dir.resolve("snapshot"));
        Path demo = copy.toPath().resolve("@params/@global/demo");
        Files.write(demo.resolve("score.ai"), MODEL);
        Files.write(demo.resolve("scoreWide.ai"), MODEL);
        return SnapshotTestEngine.create(copy, factory -> factory.setAiModelEnabled(aiModelEnabled));
    }

    /**
     * year is set alongside the inputs age and km.
     */
    private static OblevikContext ctx(Object age, Object km) {
        return new OblevikContext().set("age", age).set("km", km).set("year", 2024);
    }

    @Test
    void getReturnsWhatTheModelComputesFromTheInputs() throws IOException {
        try (SnapshotTestEngine snapshot = snapshot(true)) {
            ParamValue value = snapshot.engine().get("demo.score", ctx(30, 4.5));

            // 2·30 + 3·4.5 + 1 = 60 + 13.5 + 1 = 74.5.
            assertThat(value.getBigDecimal("score")).isEqualByComparingTo("74.5");
        }
    }

    @Test
    void getReadsTheModelFromTheDatabase() {
        try (HikariDataSource ds = TestDatabase.create("aimodel")) {
            // Registers demo.score as a cacheable parameter with AI-model source 1. Its levels are
            // age (integer) and km (number) as inputs 1 and 2, and score (number) as the output.
            TestDatabase.update(ds, "insert into parameter (id, name, cacheable, ai_model_source) values (1, 'demo.score', 1, 1)");
            String level = "insert into parameterlevel (id, parameter_id_in, parameter_id_out, leveltype, orderno, code, type, property)"
                    + " values (?, ?, ?, ?, ?, ?, ?, ?)";
            TestDatabase.update(ds, level, 1, 1, null, "input", 1, "age", "integer", "age");
            TestDatabase.update(ds, level, 2, 1, null, "input", 2, "km", "number", "km");
            TestDatabase.update(ds, level, 3, null, 1, "output", 1, "score", "number", null);
            // Stores the model bytes for parameter 1 with a file name and upload time.
            TestDatabase.update(ds, "insert into aimodelsource (parameterid, filename, uploaddate, model) values (1, 'score.onnx', ?, ?)",
                    Timestamp.valueOf("2024-01-05 10:00:00"), MODEL);
            OblevikEngineFactory factory = new OblevikEngineFactory(ds);
            factory.setAiModelEnabled(true);
            try {
                ParamValue value = factory.create().get("demo.score", ctx(20, 1));

                // 2·20 + 3·1 + 1 = 44.
                assertThat(value.getBigDecimal("score")).isEqualByComparingTo("44");
            } finally {
                // Destroys the factory in finally, even if the get or the assertion fails.
                factory.destroy();
            }
        }
    }

    @Test
    void aiModelsSwitchedOffFailTheGet() throws IOException {
        try (SnapshotTestEngine snapshot = snapshot(false)) {
            // With AI models off, the get throws AiModelSourceDisabledException naming the
            // parameter.
            assertThatThrownBy(() -> snapshot.engine().get("demo.score", ctx(30, 4.5)))
                    .isInstanceOf(AiModelSourceDisabledException.class)
                    .hasMessageContaining("demo.score");
        }
    }

    @Test
    void inputsTheModelCannotTakeFailTheGet() throws IOException {
        try (SnapshotTestEngine snapshot = snapshot(true)) {
            // "far" is not a number for km, so the get throws an invalid-input error.
            // demo.scoreWide, with the same model bytes, fails during execution with its name in
            // the message.
            assertThatThrownBy(() -> snapshot.engine().get("demo.score", ctx(30, "far")))
                    .isInstanceOf(AiModelInvalidInputException.class);
            assertThatThrownBy(() -> snapshot.engine().get("demo.scoreWide", ctx(30, 4.5)))
                    .isInstanceOf(ParameterAiModelExecutionException.class)
                    .hasMessageContaining("demo.scoreWide");
        }
    }
}
