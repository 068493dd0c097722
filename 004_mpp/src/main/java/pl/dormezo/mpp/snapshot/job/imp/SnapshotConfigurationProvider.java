package pl.dormezo.mpp.snapshot.job.imp;

import java.nio.file.Path;
import java.util.Map;

import jakarta.annotation.Nullable;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.configuration.imp.ConfigOverwritten;

/**
 * Builds the import configuration of each kind of element of a zipped snapshot.
 */
public interface SnapshotConfigurationProvider {

    /**
     * @param snapshotZip the zipped snapshot
     * @param considerConfigFile whether the snapshot's own config.json and profiles are read
     * @param overrides caller settings replacing those read, or null
     * @return configuration per kind of element
     * @throws java.io.UncheckedIOException when the snapshot cannot be read
     */
    Map<SnapshotElement, ElementConfiguration> buildConfigurationForElementsFrom(Path snapshotZip, boolean considerConfigFile,
                                                                                 @Nullable ConfigOverwritten overrides);
}
