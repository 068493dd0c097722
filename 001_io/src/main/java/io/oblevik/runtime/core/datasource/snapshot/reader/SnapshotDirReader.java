/*
 * Resolves snapshot entries against a plain directory on the local file system, so relative paths
 * inside the snapshot map directly onto files under that directory.
 */
package io.oblevik.runtime.core.datasource.snapshot.reader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public class SnapshotDirReader implements SnapshotReader {

    @Override
    public Reader getReader(File snapshotDir, Path path) {
        try {
            // Joins the snapshot root with the relative path; a missing file surfaces as an
            // unchecked RuntimeException rather than a checked exception.
            return new FileReader(Path.of(snapshotDir.getPath(), path.toString()).toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    @Override
    public Path getPath(Path snapPath, String dir) {
        return Path.of(snapPath.toString(), dir);
    }

    @Override
    public boolean exists(Path snapshotDir, Path dir) {
        return snapshotDir.resolve(dir).toFile().exists();
    }

    @Override
    public String fileSeparator() {
        return File.separator;
    }
}
