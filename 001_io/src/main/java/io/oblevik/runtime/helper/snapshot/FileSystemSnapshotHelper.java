/*
 * Implements SnapshotFileHelper on the default file system through java.nio.file.Files, using
 * commons-lang StringUtils for the name checks. Prefix and extension tests look only at the last
 * path element, so they never match directory names.
 */
package io.oblevik.runtime.helper.snapshot;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.lang3.StringUtils;

public class FileSystemSnapshotHelper implements SnapshotFileHelper {

    @Override
    public boolean isFile(Path path, String fileExtension) {
        return Files.isRegularFile(path) && StringUtils.endsWith(getFileName(path), fileExtension);
    }

    @Override
    public boolean isFile(Path path, String prefix, String fileExtension) {
        return Files.isRegularFile(path) && StringUtils.startsWith(getFileName(path), prefix) &&
                StringUtils.endsWith(getFileName(path), fileExtension);
    }

    @Override
    public boolean isDirectory(Path path) {
        return Files.isDirectory(path);
    }

    @Override
    public boolean isDirectory(Path path, String name) {
        return Files.isDirectory(path) && path.endsWith(name);
    }

    @Override
    public String getDirectoryName(Path path) {
        // The last name element holds no '/' on the default file system, so the full name is
        // returned.
        return StringUtils.substringBefore(getFileName(path), "/");
    }

    @Override
    public String getFileName(Path path, String fileExtension) {
        // Cuts at the first occurrence of the extension, so "rates.csv" with ".csv" gives "rates";
        // if the extension is absent, the whole name is returned.
        return StringUtils.substringBefore(getFileName(path), fileExtension);
    }

    private String getFileName(Path path) {
        return path.getFileName().toString();
    }

    @Override
    public String getParent(Path path) {
        // Joining the parent string with "/" appends a trailing slash, so a parent /data/snap
        // yields "/data/snap/".
        return StringUtils.join(path.getParent().toString(), "/");
    }

    @Override
    public byte[] readAllBytes(Path path) throws IOException {
        return Files.readAllBytes(path);
    }

    @Override
    public BufferedReader newBufferedReader(Path path) throws IOException {
        return Files.newBufferedReader(path, StandardCharsets.UTF_8);
    }

    @Override
    public boolean containsLineWithElement(Path path, String element) throws IOException {
        // Reads the whole file into memory and matches only lines that start with the element, not
        // lines that merely contain it.
        return Files.readAllLines(path).stream().anyMatch((line) -> line.startsWith(element));
    }
}
