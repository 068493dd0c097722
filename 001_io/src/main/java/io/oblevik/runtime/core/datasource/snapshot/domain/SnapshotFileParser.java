package io.oblevik.runtime.core.datasource.snapshot.domain;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Reads and writes snapshot model files.
 */
public interface SnapshotFileParser {

    /**
     * Serialize model to file given with a default indent table strategy.
     * @param path file to create
     * @param model serializable object
     * @throws IOException if model could not be serialized to a file
     */
    void write(Path path, Object model) throws IOException;

    /**
     * Serialize model to file given with an indentation strategy.
     * @param path file to create
     * @param model serializable object
     * @param indentTablesBy indentation of nested tables
     * @throws IOException if model could not be serialized to a file
     */
    default void write(Path path, Object model, int indentTablesBy) throws IOException {
        // By default the indentation is ignored, so implementations that cannot indent still
        // produce valid output.
        write(path, model);
    }

    /**
     * Create an object representing model given in a file.
     * @param path file to parse
     * @param clazz clazz to convert to
     * @return model
     * @throws IOException if file cannot be read
     * @param <T> model type
     */
    <T> T createModel(Path path, Class<T> clazz) throws IOException;
}
