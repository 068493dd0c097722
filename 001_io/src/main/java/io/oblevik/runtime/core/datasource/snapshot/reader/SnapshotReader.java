/*
 * Abstracts snapshot access so that version and schedule loading work the same over an unpacked
 * directory or a zip archive.
 */
package io.oblevik.runtime.core.datasource.snapshot.reader;

import java.io.File;
import java.io.Reader;
import java.nio.file.Path;

public interface SnapshotReader {

    Path getPath(Path snapPath, String dir);

    Reader getReader(File snapshotDir, Path path);

    boolean exists(Path snapshotDir, Path path);

    String fileSeparator();

}
