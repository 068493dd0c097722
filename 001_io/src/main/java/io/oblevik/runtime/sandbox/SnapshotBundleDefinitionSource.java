/*
 * Loads bundle definitions, one per profile, from a snapshot that is either a zip archive or a
 * directory, and caches each parsed result. The first request for a profile reads context.def
 * under that profile in the snapshot's profiles path and parses it. Later requests return the
 * cached object.
 */
package io.oblevik.runtime.sandbox;

import io.oblevik.runtime.config.DefinitionParser;
import io.oblevik.runtime.core.datasource.snapshot.SnapshotPath;
import io.oblevik.runtime.core.datasource.snapshot.reader.SnapshotDirReader;
import io.oblevik.runtime.core.datasource.snapshot.reader.SnapshotReader;
import io.oblevik.runtime.core.datasource.snapshot.reader.SnapshotZipReader;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.model.def.BundleDef;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FilenameUtils;

public class SnapshotBundleDefinitionSource implements BundleDefinitionSource {

    private static final String ZIP_EXTENSION = "zip";

    private final Map<String, BundleDef> bundleMap = new ConcurrentHashMap<>();

    private final File file;

    public SnapshotBundleDefinitionSource(File file) {
        this.file = file;
    }

    @Override
    public BundleDef getDefinition(String profile) {
        // The load runs once per profile while it succeeds. If it throws, nothing is stored and
        // the next call tries again.
        return bundleMap.computeIfAbsent(profile, k -> loadDefinition(profile));
    }

    private BundleDef loadDefinition(String profile) {
        SnapshotReader reader = getSnapshotReader(file);

        // The path is built with the reader's own separator and resolved by the reader against the
        // snapshot file.
        Path contextPath = reader.getPath(file.toPath(), SnapshotPath.PROFILES.getPath() + reader.fileSeparator() + profile + reader.fileSeparator() +
                "context.def");

        try {
            String contextDef = readStringFromFile(contextPath);
            return new DefinitionParser(contextDef).parse();
        } catch (IOException e) {
            // Any read failure, such as a missing file, is reported as a definition not found for
            // that profile.
            throw new OblevikRuntimeException("Context definition not found for profile: " + profile);
        }
    }

    private static SnapshotReader getSnapshotReader(File snapshotDir) {
        // Only a lowercase "zip" extension selects the zip reader. Anything else, including "ZIP",
        // is read as a directory.
        return FilenameUtils.getExtension(snapshotDir.getPath()).equals(ZIP_EXTENSION) ? new SnapshotZipReader(snapshotDir.toPath()) : new SnapshotDirReader();
    }

    private String readStringFromFile(Path file) throws IOException {
        byte[] encoded = Files.readAllBytes(file);
        // Bytes are decoded as UTF-8 whatever the platform default charset is.
        return new String(encoded, StandardCharsets.UTF_8);
    }
}
