/*
 * Declares the path tests, name extraction and reading operations used on snapshot files, so
 * callers work against Path values without depending on how the files are stored;
 * FileSystemSnapshotHelper backs it with java.nio Files.
 */
package io.oblevik.runtime.helper.snapshot;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Path;

public interface SnapshotFileHelper {

    boolean isFile(Path path, String fileExtension);

    boolean isFile(Path path, String prefix, String fileExtension);

    boolean isDirectory(Path path);

    boolean isDirectory(Path path, String name);

    String getDirectoryName(Path path);

    String getFileName(Path path, String fileExtension);

    String getParent(Path path);

    byte[] readAllBytes(Path path) throws IOException;

    BufferedReader newBufferedReader(Path path) throws IOException;

    boolean containsLineWithElement(Path path, String element) throws IOException;
}
