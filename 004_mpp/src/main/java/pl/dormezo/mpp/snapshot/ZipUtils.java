package pl.dormezo.mpp.snapshot;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;

/**
 * Opens zipped snapshots.
 */
public final class ZipUtils {

    private ZipUtils() {
    }

    /**
     * Opens the zip file as a new file system; the caller closes it.
     */
    public static FileSystem getZipFileSystem(Path zip) throws IOException {
        return FileSystems.newFileSystem(zip, (ClassLoader) null);
    }
}
