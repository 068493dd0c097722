/*
 * Binds a SnapshotFileParser to one model class, so callers can read and write models of type T
 * without passing the class each time. Both write variants and createModel hand straight off to
 * the parser.
 */
package io.oblevik.runtime.core.datasource.snapshot.domain;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.Consumer;

public class SnapshotModelConverter<T> {

    private final SnapshotFileParser parser;

    private final Class<T> clazz;

    public SnapshotModelConverter(final SnapshotFileParser parser, final Class<T> clazz) {
        this.parser = parser;
        this.clazz = clazz;
    }
    public void write(final Path path, final T model) throws IOException {
        parser.write(path, model);
    }

    public void write(final Path path, final T model, final int indentTablesBy) throws IOException {
        parser.write(path, model, indentTablesBy);
    }

    public T createModel(final Path path) throws IOException {
        return parser.createModel(path, clazz);
    }

    /**
     * The consumer runs on the freshly parsed model before it is returned, so a caller can adjust
     * or inspect it in the same call.
     */
    public T createModel(final Path path, final Consumer<T> consumer) throws IOException {
        final T model = createModel(path);
        consumer.accept(model);
        return model;
    }
}
