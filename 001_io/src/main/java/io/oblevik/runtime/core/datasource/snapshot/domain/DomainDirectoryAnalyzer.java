/*
 * Scans a snapshot domain directory for element subdirectories. Plain elements sit directly below
 * the directory, and region-scoped ones are nested as regions, region code, version and element.
 * Both scans list the file system through Files and use the helper for directory checks and names.
 * Each one collects its results into a list before its stream is closed, so no open directory
 * handle escapes.
 */
package io.oblevik.runtime.core.datasource.snapshot.domain;

import io.oblevik.runtime.core.datasource.snapshot.SnapshotPath;
import io.oblevik.runtime.helper.snapshot.SnapshotFileHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@AllArgsConstructor
@Slf4j
public class DomainDirectoryAnalyzer {
    private final SnapshotFileHelper fileHelper;

    /**
     * Reads elements laid out as regions/regionCode/version/element below the given directory.
     */
    public List<ElementWithRegionVersion> getNamesFromRegionVersionDirectory(Path dir) throws IOException {
        // Without a regions subdirectory there are no region-scoped elements, and an empty list is
        // returned.
        var regionDir = getRegionDir(dir);
        if (regionDir.isEmpty()) {
            return Collections.emptyList();
        }
        // The walk yields the regions directory itself at depth 0 and everything down to depth 3.
        // The three name filters keep only depth-3 entries: for example, regions/EU/3/rates is
        // kept, while regions, regions/EU and regions/EU/3 are dropped because they, their parent
        // or their grandparent are the regions directory. Plain files at depth 3 are removed by
        // the directory check.
        var walk = getChildrenUpToThirdLevel(regionDir.get());
        return walk.stream()
                .filter(this::isNotRegionDir)
                .filter(path -> isNotRegionDir(getVersion(path)))
                .filter(path -> isNotRegionDir(getRegionCodeDir(path)))
                .filter(fileHelper::isDirectory)
                .map(path -> {
                    var regionCode = fileHelper.getDirectoryName(getRegionCodeDir(path));
                    var version = fileHelper.getDirectoryName(getVersion(path));
                    var elementName = fileHelper.getDirectoryName(path);
                    // For regions/EU/3/rates this yields element rates, region EU and version 3.
                    return new ElementWithRegionVersion(elementName, regionCode, version);
                })
                .toList();
    }

    private Path getVersion(Path path) {
        return path.getParent();
    }

    private Path getRegionCodeDir(Path path) {
        return path.getParent().getParent();
    }

    /**
     * Returns the names of direct subdirectories, skipping the regions directory and any directory
     * that holds the reference file.
     */
    public List<String> getSubDirNames(Path dir) throws IOException {
        try (Stream<Path> stream = Files.list(dir)) {
            return stream
                    .filter(fileHelper::isDirectory)
                    .filter(subDir -> !subDir.endsWith(SnapshotPath.REGIONS_WITH_SEPARATOR.getPath()))
                    .filter(subDir -> !PathUtils.hasFile(subDir, DomainSupportedFiles.REFERENCE.getFileName()))
                    .map(fileHelper::getDirectoryName)
                    .toList();
        }
    }

    private boolean isNotRegionDir(Path pathToCheck) {
        return !fileHelper.getDirectoryName(pathToCheck).equals(SnapshotPath.REGIONS.getPath());
    }

    private Optional<Path> getRegionDir(Path dir) throws IOException {
        try (Stream<Path> stream = Files.list(dir)) {
            return stream
                    .filter(fileHelper::isDirectory)
                    .filter(subDir -> subDir.endsWith(SnapshotPath.REGIONS_WITH_SEPARATOR.getPath()))
                    .findFirst();
        }
    }

    private List<Path> getChildrenUpToThirdLevel(Path dir) throws IOException {
        try (Stream<Path> walk = Files.walk(dir, 3)) {
            return walk.toList();
        }
    }
}
