/*
 * Loads a parameter definition stored as TOML on disk and binds it to a ParameterModel via toml4j;
 * callers only use the static method, because the class cannot be instantiated.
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
 * Utility class for extracting parameter definitions from TOML files.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ParameterFileExtractor {

    /**
     * Extracts parameter information from a TOML file.
     *
     * @param parameterFilePath absolute path to the TOML file
     * @return parameter model with all details
     * @throws RuntimeException if the file cannot be read
     */
    public static ParameterModel getParameterFromFile(Path parameterFilePath) {
        try {
            InputStream inputStream = Files.newInputStream(parameterFilePath);
            Toml toml = new Toml().read(inputStream);
            return toml.to(ParameterModel.class);
        } catch (IOException ioe) {
            // An IOException from opening the path becomes an unchecked RuntimeException that
            // names the path, so a missing or unreadable file fails at the call site.
            throw new RuntimeException("Cannot read param from " + parameterFilePath, ioe);
        }
    }

}
