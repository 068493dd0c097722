/*
 * Writes models as UTF-8 TOML files and reads them back into a given class with the toml4j
 * library. A write first creates the file when it is missing, then serializes through a TomlWriter
 * set to the default time zone. The plain write passes indentation 0, which keeps the writer's
 * default table indentation.
 */
package io.oblevik.runtime.core.datasource.snapshot.domain;

import com.moandjiezana.toml.Toml;
import com.moandjiezana.toml.TomlWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TimeZone;

/**
 * Reads and writes snapshot models as TOML files.
 */
public class SnapshotTomlFileParser implements SnapshotFileParser {

    @Override
    public void write(final Path path, final Object model) throws IOException {
        write(path, model, 0);
    }

    @Override
    public void write(final Path path, final Object model, final int indentTablesBy) throws IOException {
        final Path filePathForWriter = createFilesIfDoesNotExistFor(path);
        // With default open options, the writer truncates an existing file, so each write replaces
        // the whole content.
        try (BufferedWriter writer = Files.newBufferedWriter(filePathForWriter, StandardCharsets.UTF_8)) {
            final TomlWriter toml = getTomlWriter(indentTablesBy);
            toml.write(model, writer);
        }
    }

    private TomlWriter getTomlWriter(final int indentTablesBy) {
        final TomlWriter.Builder builder = new TomlWriter.Builder()
                .timeZone(TimeZone.getDefault());
        // Zero skips the builder call so the library default applies; any other value is passed on
        // unchanged.
        if (indentTablesBy != 0) {
            builder.indentTablesBy(indentTablesBy);
        }
        return builder.build();
    }

    private Path createFilesIfDoesNotExistFor(final Path path) throws IOException {
        Path filePathForWriter = path;
        // A missing file is created first through PathUtils, and the path it returns is used for
        // writing.
        if (!path.toFile().exists()) {
            filePathForWriter = PathUtils.createFile(path);
        }
        return filePathForWriter;
    }

    @Override
    public  <T> T createModel(final Path path, final Class<T> clazz) throws IOException {
        // The file is read as UTF-8, and the parsed TOML table is mapped onto the fields of clazz.
        return new Toml().read(Files.newBufferedReader(path, StandardCharsets.UTF_8)).to(clazz);
    }
}
