/*
 * Serves region versions and schedules from a snapshot instead of a live store. The version and
 * schedule lists come from SnapshotVersionsReader on first use and are cached here. Every public
 * query then filters or regroups those lists into the runtime model types. Queries about
 * functions, parameters and user versions throw, while system versions come back empty.
 */
package io.oblevik.runtime.core.datasource.snapshot.version;

import io.oblevik.runtime.core.datasource.VersionDao;
import io.oblevik.runtime.core.datasource.snapshot.helper.SnapshotDataSourceConstants;
import io.oblevik.runtime.model.RegionVersion;
import io.oblevik.runtime.model.Schedule;
import io.oblevik.runtime.model.ScheduleEntry;
import io.oblevik.runtime.model.UserRegionVersion;
import io.oblevik.runtime.model.region.ScheduleContainer;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SnapshotVersionDao implements VersionDao {

    private final SnapshotVersionsReader snapshotVersionsDirReader;

    /**
     * Both caches stay null until the first read and then hold the reader's own lists, so nothing
     * is reloaded for the life of this object.
     */
    private List<VersionMeta> cachedVersions;
    private List<ScheduleDetails> cachedSchedule;

    public SnapshotVersionDao(SnapshotVersionsReader snapshotVersionsDirReader) {
        this.snapshotVersionsDirReader = snapshotVersionsDirReader;
    }

    @Override
    public Date getMaxLastUpdate() {
        // Returns the constant YEAR_AGO on every call; buildRegionVersion uses the same constant
        // as each version's date, so the two stay consistent.
        return SnapshotDataSourceConstants.YEAR_AGO;
    }


    private List<VersionMeta> getVersions() {
        if (cachedVersions == null) {
            cachedVersions = snapshotVersionsDirReader.getVersions();
        }
        return cachedVersions;
    }

    private List<ScheduleDetails> getSchedule() {
        if (cachedSchedule == null) {
            cachedSchedule = snapshotVersionsDirReader.getSchedule();
        }
        return cachedSchedule;
    }

    @Override
    public Map<Integer, RegionVersion> getAllRegionVersions() {
        // Version ids come from a counter in the reader and are unique, so toMap does not hit a
        // duplicate key.
        return getVersions().stream().collect(Collectors.toMap(VersionMeta::versionId, this::buildRegionVersion));
    }

    private RegionVersion buildRegionVersion(VersionMeta vm) {
        return new RegionVersion(
                vm.versionId(), vm.regionId(), vm.region(), vm.version(), true, SnapshotDataSourceConstants.YEAR_AGO, vm.profile());
    }

    @Override
    public List<RegionVersion> getAllRegionVersionsList() {
        return getVersions().stream().map(this::buildRegionVersion).toList();
    }

    @Override
    public RegionVersion getRegionVersion(int regionVersionId) {
        // Scans in load order and returns null, not an exception, when no version has this id.
        return getVersions().stream().filter(rv -> rv.versionId() == regionVersionId).findFirst().map(this::buildRegionVersion).orElse(null);
    }

    @Override
    public List<RegionVersion> getAllRegionVersionsList(String profileCode) {
        // Objects.equals lets a null profileCode match versions whose profile is null, rather than
        // throwing.
        return getVersions().stream().filter(rv -> Objects.equals(rv.profile(), profileCode)).map(this::buildRegionVersion).toList();
    }

    @Override
    public Set<String> getFunctionsWithRegion(int regionId) {
        throw new UnsupportedOperationException("getFunctionsWithRegion unsupported");
    }

    @Override
    public Set<String> getParametersWithRegion(int regionId) {
        throw new UnsupportedOperationException("getParametersWithRegion unsupported");
    }

    @Override
    public Map<String, ScheduleContainer> getAllSchedules() {
        // Groups rows by profile, then turns each group into one ScheduleContainer; for example,
        // rows (P1,R1,v1), (P1,R1,v2) and (P2,R1,v1) give two containers, and P1's holds one R1
        // schedule with two entries.
        return getSchedule().stream()
                .collect(Collectors.groupingBy(ScheduleDetails::profile))
                .entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> buildScheduleContainer(entry.getValue())));
    }

    /**
     * Keeps one Schedule per region within the profile: the first row for a region creates it and
     * later rows only add entries, in reader order. validTo is not carried into the entries.
     */
    private ScheduleContainer buildScheduleContainer(List<ScheduleDetails> scheduleList) {
        ScheduleContainer scheduleContainer = new ScheduleContainer();
        scheduleList.forEach(details -> {
            Date validFromDate = details.validFrom();
            Optional<Schedule> schedule = scheduleContainer.getSchedule(details.region());
            if (schedule.isPresent()) {
                schedule.get().addEntry(new ScheduleEntry(details.region(), details.version(), validFromDate));

            } else {
                Schedule newSchedule = new Schedule(details.profile(), details.region());
                newSchedule.addEntry(new ScheduleEntry(details.region(), details.version(), validFromDate));
                scheduleContainer.add(details.region(), newSchedule);
            }
        });

        return scheduleContainer;
    }

    @Override
    public List<RegionVersion> getUserRegionVersions(String profileCode, String user) {
        throw new UnsupportedOperationException("getParametersWithRegion unsupported");
    }

    @Override
    public List<UserRegionVersion> getAllUserRegionVersions() {
        throw new UnsupportedOperationException("getParametersWithRegion unsupported");
    }

    @Override
    public SortedSet<Integer> getSystemVersions(String profile, SortedSet<Integer> versionsToOmit) {
        // The arguments are ignored; callers always get a new empty set after a warning.
        log.warn("System versions unsupported");
        return new TreeSet<>();
    }

    @Override
    public List<String> getProfiles(String region) {
        // A region present in several versions of one profile would repeat that profile, so
        // distinct leaves each profile once.
        return getVersions().stream().filter(r -> Objects.equals(r.region(), region)).map(VersionMeta::profile).distinct().toList();
    }

    @Override
    public List<String> getProfiles(String region, String version) {
        return getVersions().stream().filter(i -> Objects.equals(i.region(), region) && Objects.equals(i.version(), version)).map(VersionMeta::profile).distinct().toList();
    }

}
