/*
 * Checks that the snapshot file readers turn TOML-style text into models: a parameter definition
 * with its matrix reference and levels, an AI model definition with its upload time, and a
 * function file whose leading block comment holds its arguments and whose remaining text is the
 * body. Each test writes one file into a temporary directory, reads it back through its extractor
 * and asserts on the model's getters.
 */
package io.oblevik.runtime.core.datasource.snapshot.parameter;

import io.oblevik.runtime.core.datasource.snapshot.function.FunctionArgumentModel;
import io.oblevik.runtime.core.datasource.snapshot.function.FunctionFileExtractor;
import io.oblevik.runtime.core.datasource.snapshot.function.FunctionResult;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

class SnapshotFileModelsTest {

    /**
     * JUnit injects a new temporary directory for each test and deletes it afterwards, so file
     * names may repeat across tests.
     */
    @TempDir
    Path dir;

    @Test
    void parameterDefinitionReadsLevelsMatrixRefAndTrimsCodes() throws Exception {
        // The codes of the parameter, the first input level and the output level are padded with
        // spaces so that trimming can be seen. matrixRef is a single table, while each
        // [[inputLevel]] or [[outputLevel]] block adds one list element in file order.
        Path def = Files.writeString(dir.resolve("rate.def"), """
                code = " demo.rate "
                aiModelSource = false
                [matrixRef]
                code = "demo.base"
                region = "MOTOR"
                version = "2"
                profile = "DEMO"
                [[inputLevel]]
                code = " age "
                type = "integer"
                matcher = "between"
                union = true
                [[inputLevel]]
                code = "name"
                type = "string"
                property = "person.name"
                [[outputLevel]]
                code = " rate "
                type = "number"
                array = true
                """);

        // trimCode runs on the reader's result, so " demo.rate " becomes "demo.rate" only after
        // it; the reader's own output is not checked for trimming.
        ParameterModel model = ParameterFileExtractor.getParameterFromFile(def).trimCode();

        assertThat(model.getCode()).isEqualTo("demo.rate");
        // MatrixRef is compared by equals, so all four values must match in constructor order:
        // code, region, version, profile.
        assertThat(model.getMatrixRef()).isEqualTo(new MatrixRef("demo.base", "MOTOR", "2", "DEMO"));
        assertThat(model.isAiModelSource()).isFalse();
        // Worked example: the first level sets matcher between and union true but no property, so
        // property reads null. The second level sets only property, so matcher reads null and
        // union defaults to false.
        assertThat(model.getInputLevel())
                .extracting(ParameterInputLevelModel::getCode, ParameterInputLevelModel::getMatcher,
                        ParameterInputLevelModel::isUnion, ParameterInputLevelModel::getProperty)
                .containsExactly(tuple("age", "between", true, null), tuple("name", null, false, "person.name"));
        // The fields are extracted by name, so renaming code, type or array in the output level
        // model breaks this assertion.
        assertThat(model.getOutputLevel()).singleElement()
                .satisfies(o -> assertThat(o).extracting("code", "type", "array").containsExactly("rate", "number", true));
    }

    @Test
    void aiModelDefinitionReadsFileNameAndUploadTime() throws Exception {
        // uploadDate is an unquoted offset date-time, not a string, and it is compared as the same
        // instant.
        Path def = Files.writeString(dir.resolve("score.aidef"), "fileName = \"score.onnx\"\nuploadDate = 2024-01-05T10:00:00Z\n");

        AiModelDefinitionModel model = AiModelDefinitionFileExtractor.getAiModelDefinitionFromFile(def);

        assertThat(model.getFileName()).isEqualTo("score.onnx");
        assertThat(model.getUploadDate().toInstant()).isEqualTo(Instant.parse("2024-01-05T10:00:00Z"));
    }

    @Test
    void functionHeaderReadsItsArguments() throws Exception {
        Path file = Files.writeString(dir.resolve("premium.groovy"), """
                /*
                categories = ["tariff"]
                [[arguments]]
                name = "ctx"
                type = "OBJECT"
                [[arguments]]
                name = "rate"
                type = "NUMBER"
                */
                return rate * 2
                """);

        // Unlike the parameter and AI model readers, this reader is called on an instance. The
        // header is the block comment that opens on the first line.
        FunctionResult result = new FunctionFileExtractor().readAttributesFromMatcher(file);

        assertThat(result.getAttributes().getArguments())
                .extracting(FunctionArgumentModel::getName, FunctionArgumentModel::getType)
                .containsExactly(tuple("ctx", "OBJECT"), tuple("rate", "NUMBER"));
        assertThat(result.getBody()).isEqualTo("return rate * 2\n");
    }
}
