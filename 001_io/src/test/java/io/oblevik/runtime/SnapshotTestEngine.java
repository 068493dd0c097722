package io.oblevik.runtime;

import io.oblevik.runtime.core.OblevikEngine;
import io.oblevik.runtime.core.OblevikEngineFactory;
import io.oblevik.runtime.core.datasource.snapshot.OblevikSnapshotDataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * An engine built by {@link OblevikEngineFactory} over the test snapshot folder {@code snapshot/} of the test
 * resources. Close it to stop what the factory started.
 */
public final class SnapshotTestEngine implements AutoCloseable {

    private final OblevikEngineFactory factory;

    private final OblevikEngine engine;

    private SnapshotTestEngine(OblevikEngineFactory factory) {
        this.factory = factory;
        this.engine = factory.create();
    }

    public static SnapshotTestEngine create() {
        return create(snapshotDir(), factory -> { });
    }

    /**
     * An engine over the snapshot folder {@code dir} (absolute), with the factory set up by {@code settings}
     * before {@code create()}.
     */
    public static SnapshotTestEngine create(File dir, Consumer<OblevikEngineFactory> settings) {
        OblevikEngineFactory factory = new OblevikEngineFactory(new OblevikSnapshotDataSource(dir));
        settings.accept(factory);
        return new SnapshotTestEngine(factory);
    }

    /**
     * The absolute path of the snapshot folder (the snapshot readers need an absolute one).
     */
    public static File snapshotDir() {
        try {
            return Path.of(SnapshotTestEngine.class.getResource("/snapshot").toURI()).toFile().getAbsoluteFile();
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Zips a snapshot folder the way {@code zip -r} does: an entry for each directory too, since the zip reader
     * finds a directory by its entry.
     */
    public static File zip(File dir, Path zipFile) {
        Path root = dir.toPath();
        try (OutputStream out = Files.newOutputStream(zipFile);
             ZipOutputStream zip = new ZipOutputStream(out);
             Stream<Path> walk = Files.walk(root)) {
            List<Path> paths = walk.filter(path -> !path.equals(root)).sorted().toList();
            for (Path path : paths) {
                String name = root.relativize(path).toString().replace(File.separatorChar, '/');
                boolean directory = Files.isDirectory(path);
                zip.putNextEntry(new ZipEntry(directory ? name + "/" : name));
                if (!directory) {
                    Files.copy(path, zip);
                }
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return zipFile.toFile().getAbsoluteFile();
    }

    /**
     * Copies the test snapshot folder into the given folder, for a test that changes a file of it.
     */
    public static File copyOf(Path target) {
        try {
            FileUtils.copyDirectory(snapshotDir(), target.toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return target.toFile().getAbsoluteFile();
    }

    public OblevikEngineFactory factory() {
        return factory;
    }

    public OblevikEngine engine() {
        return engine;
    }

    @Override
    public void close() {
        factory.destroy();
    }
}
