package io.oblevik.runtime.provider.ai;

import io.oblevik.runtime.SnapshotTestEngine;
import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.engine.core.output.ParamValue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * AI-model parameters of the test snapshot, run by ONNX Runtime in the engine that
 * {@code OblevikEngineFactory.create()} builds. The model files are written by the test: score = 2·age + 3·km + 1.
 */
class AiModelParameterTest {

    private static final byte[] MODEL = OnnxModels.linear(new float[] {2f, 3f}, 1f);

    @TempDir
    Path dir;

    private SnapshotTestEngine snapshot(boolean aiModelEnabled) throws IOException {
        File copy = dir.resolve("snapshot").toFile();
        FileUtils.copyDirectory(SnapshotTestEngine.snapshotDir(), copy);
        Path demo = copy.toPath().resolve("@params/@global/demo");
        Files.write(demo.resolve("score.ai"), MODEL);
        Files.write(demo.resolve("scoreWide.ai"), MODEL);
        return SnapshotTestEngine.create(copy, factory -> factory.setAiModelEnabled(aiModelEnabled));
    }

    private static OblevikContext ctx(Object age, Object km) {
        return new OblevikContext().set("age", age).set("km", km).set("year", 2024);
    }

    @Test
    void getReturnsWhatTheModelComputesFromTheInputs() throws IOException {
        try (SnapshotTestEngine snapshot = snapshot(true)) {
            ParamValue value = snapshot.engine().get("demo.score", ctx(30, 4.5));

            assertThat(value.getBigDecimal("score")).isEqualByComparingTo("74.5");
        }
    }

    @Test
    void aiModelsSwitchedOffFailTheGet() throws IOException {
        try (SnapshotTestEngine snapshot = snapshot(false)) {
            assertThatThrownBy(() -> snapshot.engine().get("demo.score", ctx(30, 4.5)))
                    .isInstanceOf(AiModelSourceDisabledException.class)
                    .hasMessageContaining("demo.score");
        }
    }

    @Test
    void inputsTheModelCannotTakeFailTheGet() throws IOException {
        try (SnapshotTestEngine snapshot = snapshot(true)) {
            assertThatThrownBy(() -> snapshot.engine().get("demo.score", ctx(30, "far")))
                    .isInstanceOf(AiModelInvalidInputException.class);
            assertThatThrownBy(() -> snapshot.engine().get("demo.scoreWide", ctx(30, 4.5)))
                    .isInstanceOf(ParameterAiModelExecutionException.class)
                    .hasMessageContaining("demo.scoreWide");
        }
    }
}
