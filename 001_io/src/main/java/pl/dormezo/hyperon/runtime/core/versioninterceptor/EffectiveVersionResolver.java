/*
 * Works out the numeric ids of the region versions in force for one profile. With no
 * configuration, it asks SystemVersionProvider for system versions, passing the user's version ids
 * as ones to omit, and then adds those ids to the result. A snapshot-export configuration returns
 * the ids of its listed region versions directly. Otherwise it builds a region-to-version-number
 * map from the profile's cached schedules, either at the configured date or from each region's
 * active version. It then overlays the configuration's forced versions and then the user versions,
 * and resolves each pair to an id through the same ScheduleCache.
 */
package pl.dormezo.hyperon.runtime.core.versioninterceptor;

import jakarta.validation.constraints.NotNull;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.runtime.exception.MissingActiveVersionException;
import pl.dormezo.hyperon.runtime.model.RegionVersion;
import pl.dormezo.hyperon.runtime.model.Schedule;
import pl.dormezo.hyperon.runtime.model.ScheduleEntry;
import pl.dormezo.hyperon.runtime.model.region.RegionVersionIdentifier;
import pl.dormezo.hyperon.runtime.model.region.ScheduleContainer;
import pl.dormezo.hyperon.runtime.provider.MpScheduleProvider;
import pl.dormezo.hyperon.runtime.sync.ScheduleCache;
import pl.dormezo.hyperon.runtime.version.system.SystemVersionProvider;

public class EffectiveVersionResolver {

    private static final Logger log = LoggerFactory.getLogger(EffectiveVersionResolver.class);
    private final SystemVersionProvider systemVersionProvider;
    private final MpScheduleProvider scheduleProvider;

    public EffectiveVersionResolver(SystemVersionProvider systemVersionProvider, MpScheduleProvider scheduleProvider) {
        this.systemVersionProvider = systemVersionProvider;
        this.scheduleProvider = scheduleProvider;
    }

    /**
     * Return what region versions are now fixed, based on provided profile and configuration, without user versions.
     * When configuration is null, system active versions are used as version scope for version resolution
     *
     * @param profileCode   information about active profile
     * @param configuration condition for returning active version
     * @return list of fixed version ids
     */
    public Set<Integer> getEffectiveVersionIds(
            @NotNull String profileCode,
            EffectiveVersionConfiguration configuration) {
        // An empty list means no ids are passed to omit, none are added, and no user override
        // applies on the configuration path.
        return this.getEffectiveVersionIds(profileCode, configuration, Collections.emptyList());

    }


    /**
     * Return what region versions are now fixed, based on provided profile and effectiveDate.
     * This method is called per specific profileCode
     *
     * @param profileCode          information about active profile
     * @param configuration        condition for returning active version
     * @param userVersions provided user versions which should be excluded from default modelVersions
     * @return list of fixed version ids
     */
    public Set<Integer> getEffectiveVersionIds(
            @NotNull String profileCode,
            EffectiveVersionConfiguration configuration,
            @NotNull Collection<RegionVersion> userVersions) {
        log.debug("getting effective versions for profile:{} and configuration:{}",
                profileCode, configuration);
        // Only a null configuration takes the system-version path; any non-null configuration,
        // even one with no date and no versions, goes through the configuration path.
        if (Objects.isNull(configuration)) {
            log.debug("returning system active versions with user's versions:{}", userVersions);
            return getSystemVersions(profileCode, userVersions);
        }

        log.debug("resolving effective versions using configuration:{}", configuration);
        return getEffectiveVersionIdsUsingConfiguration(profileCode, configuration, userVersions);
    }

    private Set<Integer> getSystemVersions(
            @NotNull String profileCode,
            @NotNull Collection<RegionVersion> userVersions) {
        // Collected into a TreeSet, so duplicate ids collapse and the set is sorted before it
        // serves as the omit list.
        var userVersionIds = userVersions
                .stream()
                .map(RegionVersion::getId)
                .collect(Collectors.toCollection(TreeSet::new));
        var systemVersions = getSystemVersions(profileCode, userVersions, userVersionIds);
        // User ids are added into the set the provider returned, so the result holds whatever the
        // provider gave for that omit list plus the user ids themselves.
        systemVersions.addAll(userVersionIds);
        return systemVersions;
    }

    private SortedSet<Integer> getSystemVersions(
            @NotNull String profileCode,
            @NotNull Collection<RegionVersion> userVersions,
            SortedSet<Integer> userVersionIds) {
        // With no user versions, a fresh empty TreeSet is passed as the omit list.
        var versionsToOmit = userVersions.isEmpty() ? new TreeSet<Integer>() : userVersionIds;
        return systemVersionProvider.get(profileCode, versionsToOmit);
    }

    private Set<Integer> getEffectiveVersionIdsUsingConfiguration(
            @NotNull String profileCode,
            @NotNull EffectiveVersionConfiguration configuration,
            @NotNull Collection<RegionVersion> userVersions) {
        // Snapshot export skips schedules, the date, forced identifiers and user versions
        // entirely; only the configuration's list decides the result.
        if (configuration != null && configuration.isSnapshotExportConfiguration()) {
            return getAllVersionsForSnapshotExport(configuration);
        }
        // Taken once and passed to both the mapping and the id conversion, so both steps read from
        // the same cache object.
        var scheduleCache = scheduleProvider.cache();
        var regionToActiveVersionMapping =
                getRegionAndActiveVersionsBasedOnEffectiveDate(profileCode, configuration, scheduleCache);
        log.debug("region to active version mapping:{}", regionToActiveVersionMapping);
        // Runs after the schedule mapping, so forced and user versions replace the scheduled ones
        // for their regions.
        overrideActiveVersions(userVersions, configuration.getVersionIdentifiers(), regionToActiveVersionMapping);
        log.debug("region to active version mapping after override:{}", regionToActiveVersionMapping);
        var versionIds = convertToVersionIds(profileCode, scheduleCache, regionToActiveVersionMapping);
        log.debug("converted version ids:{}", versionIds);
        return versionIds;
    }

    private Set<Integer> getAllVersionsForSnapshotExport(EffectiveVersionConfiguration configuration) {
        return configuration
                .getAllRegionVersionsOnlyForSnapshotExport()
                .stream()
                .map(RegionVersion::getId).collect(Collectors.toSet());
    }

    private Collection<Schedule> getSchedulesFromCache(
            @NotNull String profileCode,
            @NotNull ScheduleCache scheduleCache) {
        // A profile with no schedules in the cache gives an empty list, which leaves only forced
        // and user versions in the map.
        return scheduleCache
                .getSchedules(profileCode)
                .map(ScheduleContainer::getSchedules)
                .orElse(Collections.emptyList());
    }

    private Map<String, String> getRegionAndActiveVersionsBasedOnEffectiveDate(
            @NotNull String profileCode,
            @NotNull EffectiveVersionConfiguration configuration,
            @NotNull ScheduleCache scheduleCache) {
        var schedules = getSchedulesFromCache(profileCode, scheduleCache);
        // With a date, the dated mapping is used; without one, each schedule's region simply gets
        // its current active version.
        return configuration.getDate()
                .map(effectiveDate -> createRegionToActiveVersionMapping(profileCode, scheduleCache, schedules, effectiveDate))
                .orElseGet(() -> createRegionToActiveVersionMapping(profileCode, scheduleCache, schedules));
    }

    private Map<String, String> createRegionToActiveVersionMapping(
            String profileCode,
            ScheduleCache cache,
            Collection<Schedule> schedules,
            Date effectiveDate) {
        log.debug("using effective date:{}", effectiveDate);
        Map<String, String> regionToActiveVersionMapping = new HashMap<>();
        for (var schedule : schedules) {
            // When the schedule has an entry for the date, its region and version are used;
            // otherwise the cache's active version for the schedule's region fills the gap.
            // Schedules that share a region overwrite one another, and the last in iteration order
            // wins.
            Optional<ScheduleEntry> scheduleEntry = schedule.find(effectiveDate);
            if (scheduleEntry.isPresent()) {
                var entry = scheduleEntry.get();
                regionToActiveVersionMapping.put(entry.getRegion(), entry.getVersion());
            } else {
                var activeVersion = getActiveVersion(profileCode, cache, schedule);
                regionToActiveVersionMapping.put(activeVersion.getRegion(), activeVersion.getNumber());
            }
        }
        return regionToActiveVersionMapping;
    }

    private RegionVersion getActiveVersion(String profileCode, ScheduleCache cache, Schedule schedule) {
        // A region with no active version in the cache stops the whole resolution with a
        // MissingActiveVersionException naming the profile and region.
        return Optional.ofNullable(cache.getActiveVersion(schedule.getRegion()))
                .orElseThrow(() -> new MissingActiveVersionException(profileCode, schedule.getRegion()));
    }

    private Map<String, String> createRegionToActiveVersionMapping(
            String profileCode,
            ScheduleCache cache,
            Collection<Schedule> schedules) {
        Map<String, String> regionToActiveVersionMapping = new HashMap<>();
        for (Schedule schedule : schedules) {
            var activeVersion = getActiveVersion(profileCode, cache, schedule);
            regionToActiveVersionMapping.put(activeVersion.getRegion(), activeVersion.getNumber());
        }
        return regionToActiveVersionMapping;
    }

    private void overrideActiveVersions(
            @NotNull Collection<RegionVersion> userVersions,
            @NotNull Set<RegionVersionIdentifier> overridingVersions,
            @NotNull Map<String, String> regionToActiveVersionMapping) {
        // Collectors.toMap without a merge function throws IllegalStateException if two forced
        // identifiers share a region code.
        var regionToOverrideVersionMapping = overridingVersions
                .stream()
                .collect(Collectors.toMap(RegionVersionIdentifier::getRegionCode, RegionVersionIdentifier::getVersion));
        // User versions replace forced ones for the same region, and a later user version replaces
        // an earlier one. For example, schedule map {A=1, C=3}, forced {A=2} and user versions A=5
        // and B=1 give the override map {A=5, B=1}; after putAll the final map is {A=5, B=1, C=3}.
        userVersions.forEach(version -> regionToOverrideVersionMapping.merge(version.getRegion(), version.getNumber(),
                (oldValue, value) -> value));
        // Regions that no schedule covers are added here, so the map can hold more regions than
        // there are schedules.
        regionToActiveVersionMapping.putAll(regionToOverrideVersionMapping);
    }

    private Set<Integer> convertToVersionIds(
            @NotNull String profileCode, ScheduleCache scheduleCache,
            Map<String, String> regionToActiveVersionMapping) {
        // Ids go into a set, so two entries that resolve to the same region version yield one id.
        return regionToActiveVersionMapping.entrySet().stream()
                .map(
                        entry -> this.convertToVersionDto(
                                profileCode, entry.getKey(), entry.getValue(), scheduleCache))
                .map(RegionVersion::getId)
                .collect(Collectors.toSet());
    }

    private RegionVersion convertToVersionDto(
            @NotNull String profileCode,
            String regionCode,
            String version,
            ScheduleCache scheduleCache) {
        // If the cache has no data for the named version, the region's active version is used
        // instead. An unknown forced or user version number therefore resolves to the active id
        // rather than failing.
        return scheduleCache.getVersionData(profileCode, regionCode, version)
                .orElseGet(getActiveVersion(profileCode, regionCode, scheduleCache));
    }

    private Supplier<RegionVersion> getActiveVersion(@NotNull String profileCode,
                                                     String regionCode, ScheduleCache scheduleCache) {
        // Building the supplier looks nothing up; the cache is queried, and the exception thrown,
        // only when orElseGet calls it.
        return () -> scheduleCache.getActiveVersion(profileCode, regionCode).orElseThrow(
                () -> new MissingActiveVersionException(profileCode, regionCode));
    }

}
