/*
 * Walks the snapshot's profiles tree once and turns it into version and schedule metadata. Every
 * regular file with the version extension becomes a VersionMeta, and every schedule_ CSV becomes
 * ScheduleDetails rows. Profile and region names are taken from the directories around each file.
 * Both lists are filled by a single lazy load on the first getter call and are then returned as
 * they are. Region and version ids are assigned from counters during the walk, so they depend on
 * the order in which files are visited.
 */
package io.oblevik.runtime.core.datasource.snapshot.version;

import com.google.common.base.Preconditions;

import io.oblevik.runtime.core.datasource.snapshot.IncorrectSnapshotException;
import io.oblevik.runtime.core.datasource.snapshot.SnapshotPath;
import io.oblevik.runtime.core.datasource.snapshot.helper.SnapshotDataSourceConstants;
import io.oblevik.runtime.core.datasource.snapshot.reader.SnapshotReader;
import io.oblevik.runtime.helper.snapshot.CsvUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.file.PathUtils;

@Slf4j
@RequiredArgsConstructor
public class SnapshotVersionsReader {
    private static final String VERSION_EXTENSION = "ver";
    private static final String SCHEDULE_EXTENSION = "csv";
    private static final String SCHEDULE_PREFIX = "schedule_";
    private final CsvUtils csvUtils = new CsvUtils();
    /**
     * The counters start at 1 and persist across profiles, so ids are unique within the whole
     * snapshot, not per profile.
     */
    private final AtomicInteger regionId = new AtomicInteger(1);
    private final AtomicInteger versionId = new AtomicInteger(1);
    private final List<VersionMeta> versions = new ArrayList<>();
    /**
     * Maps profile to region name to assigned region id, so repeat versions of the same region
     * reuse one id.
     */
    private final Map<String, Map<String, Integer>> profilesToRegions = new HashMap<>();
    private final List<ScheduleDetails> schedule = new ArrayList<>();
    private final File snapDir;
    private final SnapshotReader snapshotReader;
    private boolean loaded = false;

    private static void validatePath(Path path) {
        // A well-formed path such as @profiles/P/@regions/R/@versions/1.ver splits into six parts;
        // fewer means the file sits too high in the tree.
        if (SnapshotDataSourceConstants.PATH_SEPARATOR_PATTERN.split(path.toString()).length < 6) {
            throw new IncorrectSnapshotException("Cannot read versions - incorrect snapshot @profiles dir. Expected path: @profiles" +
                    "/PROFILE_NAME/@regions/REGION_NAME/@versions/VERSION_NAME." + VERSION_EXTENSION);
        }
    }

    private static void validateSchedulePath(Path path) {
        // The schedule layout is one level shallower: @profiles/P/@regions/R/schedule_R.csv is
        // five parts.
        if (SnapshotDataSourceConstants.PATH_SEPARATOR_PATTERN.split(path.toString()).length < 5) {
            throw new IncorrectSnapshotException("Cannot read schedule - incorrect snapshot @profiles " +
                    "dir. Expected path: @profiles/PROFILE_NAME/@regions/REGION_NAME/" + SCHEDULE_PREFIX
                    + "REGION_NAME." + SCHEDULE_EXTENSION);
        }
    }

    public List<VersionMeta> getVersions() {
        load();
        // Returns the internal mutable list, not a copy, so all callers share it.
        return versions;
    }

    public List<ScheduleDetails> getSchedule() {
        load();
        return schedule;
    }

    private void load() {
        // The flag is set only after both loads finish, and the first call to either getter loads
        // both lists.
        if (!loaded) {
            versions.clear();
            schedule.clear();
            profilesToRegions.clear();
            regionId.set(1);
            versionId.set(1);
            loadVersions();
            loadSchedule();
            loaded = true;
        }
    }

    private void loadSchedule() {
        // A snapshot with no profiles directory yields empty lists instead of failing.
        if (!profilesDirExists()) {
            log.debug("profiles directory not found");
            return;
        }
        // Walks the path the reader supplies, which is either a directory path or a path inside a
        // mounted zip, so the same filtering works for both.
        try (Stream<Path> stream = Files.walk(snapshotReader.getPath(snapDir.toPath(), SnapshotPath.PROFILES.getPath()))) {
            // Only CSV files whose base name starts with schedule_ are read; other CSVs in the
            // tree are skipped.
            stream.filter(Files::isRegularFile)
                    .filter(path -> PathUtils.getExtension(path).equals(SCHEDULE_EXTENSION))
                    .filter(path -> FilenameUtils.getBaseName(path.toString()).startsWith(SCHEDULE_PREFIX))
                    .forEach(this::processSchedule);
        } catch (IOException e) {
            throw new RuntimeException("Cannot read schedule in snapshot", e);
        }
    }

    private void loadVersions() {
        if (!profilesDirExists()) {
            log.debug("profiles directory not found");
            return;
        }
        try (Stream<Path> stream = Files.walk(snapshotReader.getPath(snapDir.toPath(), SnapshotPath.PROFILES.getPath()))) {
            stream.filter(Files::isRegularFile)
                    .filter(path -> PathUtils.getExtension(path).equals(VERSION_EXTENSION))
                    .forEach(this::processVersion);
        } catch (IOException e) {
            throw new RuntimeException("Cannot read versions in snapshot", e);
        }
    }

    private void processVersion(Path path) {
        validatePath(path);
        versions.add(buildVersionMeta(path));
    }

    private void processSchedule(Path path) {
        validateSchedulePath(path);
        schedule.addAll(buildScheduleDetails(path));
    }

    private List<ScheduleDetails> buildScheduleDetails(Path path) {
        Path regionDir = path.getParent();
        // The parent of the region directory must be the regions directory, or checkArgument
        // throws IllegalArgumentException; the profile is then taken from two levels above that.
        Preconditions.checkArgument(regionDir.getParent().getFileName().toString().equals(SnapshotPath.REGIONS.getPath()),
                SnapshotPath.REGIONS.getPath() + " dir expected.");
        String region = regionDir.getFileName().toString();
        String profile = regionDir.getParent().getParent().getFileName().toString();
        List<RegionScheduleModel> scheduleModels = readScheduleFile(path);
        // Each CSV row becomes one ScheduleDetails tagged with the profile and region taken from
        // the path.
        return scheduleModels.stream().map(p -> ScheduleDetails.builder()
                .profile(profile)
                .region(region)
                .version(p.getNumber())
                .validFrom(p.getValidFrom())
                .validTo(p.getValidTo())
                .build()).toList();
    }

    private List<RegionScheduleModel> readScheduleFile(Path path) {
        try {
            return this.csvUtils.parse(path, RegionScheduleModel.class);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private VersionMeta buildVersionMeta(Path path) {
        Path regionDir = path.getParent().getParent();
        // For @profiles/P/@regions/R/@versions/1.2.ver this checks the regions and versions
        // directory names and gives region R and profile P. It also gives version 1.2, because
        // getBaseName drops only the last extension.
        Preconditions.checkArgument(regionDir.getParent().getFileName().toString().equals(SnapshotPath.REGIONS.getPath()), SnapshotPath.REGIONS.getPath() + " dir expected.");
        Preconditions.checkArgument(path.getParent().getFileName().toString().equals(SnapshotPath.VERSIONS.getPath()), SnapshotPath.VERSIONS.getPath() + " dir expected.");
        String region = regionDir.getFileName().toString();
        String profile = regionDir.getParent().getParent().getFileName().toString();
        String version = FilenameUtils.getBaseName(path.getFileName().toString());
        return VersionMeta.builder()
                .version(version)
                .region(region)
                .profile(profile)
                .regionId(getRegionId(profile, region))
                .versionId(versionId.getAndIncrement())
                .build();
    }

    private int getRegionId(String profile, String region) {
        if (profilesToRegions.containsKey(profile)) {
            // Example: versions under P1/R1, P1/R1 and P2/R1 get region ids 1, 1 and 2, because
            // the same region name under another profile gets its own id.
            return profilesToRegions.get(profile).computeIfAbsent(region, i -> regionId.getAndIncrement());
        } else {
            int newRegionId = regionId.getAndIncrement();
            Map<String, Integer> regionMap = new HashMap<>();
            regionMap.put(region, newRegionId);
            profilesToRegions.put(profile, regionMap);
            return newRegionId;
        }
    }

    private boolean profilesDirExists() {
        Path root = snapDir.toPath();
        Path profiles = Path.of(SnapshotPath.PROFILES.getPath());
        // The check is made relative to the snapshot root, which for the zip reader is the archive
        // file itself.
        return snapshotReader.exists(root, profiles);
    }

}
