/*
 * Reads a snapshot packed as a zip archive. The constructor mounts the archive as a zip file
 * system, which supplies the walkable paths and the separator. Reads and existence checks open the
 * archive again through ZipFile, so the File or Path passed to them must be the same archive file.
 */
package io.oblevik.runtime.core.datasource.snapshot.reader;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;

@Slf4j
public class SnapshotZipReader implements SnapshotReader {

    private final FileSystem fileSystem;

    public SnapshotZipReader(File snapshot) {
        this(snapshot.toPath());
    }

    public SnapshotZipReader(Path snapshot) {
        try {
            // An IOException here, such as a missing or unreadable archive, is rethrown unchecked,
            // so construction fails instead of leaving a reader with no file system.
            this.fileSystem = FileSystems.newFileSystem(snapshot, Collections.emptyMap());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Path getPath(Path snapPath, String dir) {
        // The snapPath argument is ignored: the returned path lives inside the mounted archive, so
        // Files.walk on it lists the archive's entries.
        return fileSystem.getPath(dir);
    }

    @Override
    public Reader getReader(File snapshotDir, Path path) {
        return new InputStreamReader(getZipEntry(snapshotDir, path.toString()), StandardCharsets.UTF_8);
    }

    @Override
    public boolean exists(Path snapshotDir, Path path) {
        // Here snapshotDir must be the archive file itself, and the archive is opened and closed
        // on every check.
        try (ZipFile zipFile = new ZipFile(snapshotDir.toFile())) {
            return zipFile.getEntry(path.toString()) != null;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String fileSeparator() {
        return fileSystem.getSeparator();
    }

    private InputStream getZipEntry(File snapDir, String path) {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(snapDir);
            // Converts the path into the zip file system's string form before the leading
            // separator is stripped.
            path = normalize(path);
            // zip entry names are stored without a leading separator
            if(path.startsWith(fileSeparator())) path = path.substring(1);
            ZipEntry entry = zipFile.getEntry(path);

            return closingArchive(zipFile.getInputStream(entry), zipFile);
        } catch (IOException e) {
            IOUtils.closeQuietly(zipFile, e::addSuppressed);
            throw new RuntimeException(e);
        } catch (RuntimeException e) {
            IOUtils.closeQuietly(zipFile, e::addSuppressed);
            throw e;
        }
    }

    private static InputStream closingArchive(InputStream in, ZipFile zipFile) {
        return new FilterInputStream(in) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    zipFile.close();
                }
            }
        };
    }

    private String normalize(String path) {
        return fileSystem.getPath(path).toString();
    }

}
