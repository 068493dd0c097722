/*
 * Reads a TOML file from disk and binds its keys onto an AiModelDefinitionModel through toml4j;
 * the static method is the only entry point, since the private constructor stops instances from
 * being made.
 */
package io.oblevik.runtime.core.datasource.snapshot.parameter;

import com.moandjiezana.toml.Toml;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Utility class for extracting AI model definitions from TOML files.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class AiModelDefinitionFileExtractor {

    /**
     * Extracts AI model definition information from a TOML file.
     *
     * @param aiModelDefinitionFilePath absolute path to the TOML file
     * @return AI model definition model with all details
     * @throws RuntimeException if the file cannot be read
     */
    public static AiModelDefinitionModel getAiModelDefinitionFromFile(Path aiModelDefinitionFilePath) {
        try {
            InputStream inputStream = Files.newInputStream(aiModelDefinitionFilePath);
            Toml toml = new Toml().read(inputStream);
            return toml.to(AiModelDefinitionModel.class);
        } catch (IOException ioe) {
            // Opening the file can throw IOException, which is rethrown unchecked with the path in
            // the message, so callers need no throws clause.
            throw new RuntimeException("Cannot read AI model definition from " + aiModelDefinitionFilePath, ioe);
        }
    }

}
