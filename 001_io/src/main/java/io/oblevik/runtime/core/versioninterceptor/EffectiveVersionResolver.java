/*
 * Turns a profile code plus an optional configuration into the set of region version ids to use.
 * With no configuration, it asks the SystemVersionProvider and adds the user's version ids. A
 * snapshot configuration returns its forced ids directly. Otherwise it maps each scheduled region
 * to a version number, chosen by the effective date or by the active version. It then lays the
 * configured identifiers and then the user's versions over that map, and looks each pair up in the
 * same cache to get ids.
 */
package io.oblevik.runtime.core.versioninterceptor;

import io.oblevik.runtime.exception.MissingActiveVersionException;
import io.oblevik.runtime.model.RegionVersion;
import io.oblevik.runtime.model.Schedule;
import io.oblevik.runtime.model.ScheduleEntry;
import io.oblevik.runtime.model.region.RegionVersionIdentifier;
import io.oblevik.runtime.model.region.ScheduleContainer;
import io.oblevik.runtime.provider.MpScheduleProvider;
import io.oblevik.runtime.sync.ScheduleCache;
import io.oblevik.runtime.version.system.SystemVersionProvider;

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

import lombok.extern.slf4j.Slf4j;

/**
 * used to provide effective version of a given region
 */
@Slf4j
public class EffectiveVersionResolver {
	private final SystemVersionProvider systemVersionProvider;
	private final MpScheduleProvider scheduleProvider;

	public EffectiveVersionResolver(SystemVersionProvider systemVersionProvider, MpScheduleProvider scheduleProvider) {
		this.systemVersionProvider = systemVersionProvider;
		this.scheduleProvider = scheduleProvider;
	}

	/**
	 * Shortcut with no user versions; a null configuration is allowed and yields the system
	 * versions.
	 */
	public Set<Integer> getEffectiveVersionIds(@NotNull String profileCode, EffectiveVersionConfiguration configuration) {
		return getEffectiveVersionIds(profileCode, configuration, Collections.emptyList());
	}

	/**
	 * used to return effective version ids
	 *
	 * @param configuration user's effective version configuration
	 * @param userVersions  additional user's versions that should be included
	 **/
	public Set<Integer> getEffectiveVersionIds(@NotNull String profileCode, EffectiveVersionConfiguration configuration, @NotNull Collection<RegionVersion> userVersions) {
		log.debug("getting effective versions for profile:{} and configuration:{}", profileCode, configuration);
		if (Objects.isNull(configuration)) {
			log.debug("returning system active versions with user's versions:{}", userVersions);
			return getSystemVersions(profileCode, userVersions);
		} else {
			log.debug("resolving effective versions using configuration:{}", configuration);
			return getEffectiveVersionIdsUsingConfiguration(profileCode, configuration, userVersions);
		}

	}

	private Set<Integer> getSystemVersions(@NotNull String profileCode, @NotNull Collection<RegionVersion> userVersions) {
		SortedSet<Integer> userVersionIds = userVersions.stream()
				.map(RegionVersion::getId)
				.collect(Collectors.toCollection(TreeSet::new));
		// The user's ids are handed to the provider as the set to omit and then added back, so
		// every user version id is in the result. Example: user ids {7} and provider result {3, 5}
		// give {3, 5, 7}.
		SortedSet<Integer> systemVersions = getSystemVersions(profileCode, userVersions, userVersionIds);
		systemVersions.addAll(userVersionIds);
		return systemVersions;
	}

	private SortedSet<Integer> getSystemVersions(@NotNull String profileCode, @NotNull Collection<RegionVersion> userVersions, SortedSet<Integer> userVersionIds) {
		SortedSet<Integer> omit = userVersions.isEmpty() ? new TreeSet<>() : userVersionIds;
		return systemVersionProvider.get(profileCode, omit);
	}

	private Set<Integer> getEffectiveVersionIdsUsingConfiguration(@NotNull String profileCode, @NotNull EffectiveVersionConfiguration configuration, @NotNull Collection<RegionVersion> userVersions) {
		//region snapshot
		if (configuration != null && configuration.isSnapshotExportConfiguration()) {
			// Snapshot export short-circuits everything: the date, identifiers, userVersions and
			// the schedule cache are all ignored.
			return getAllVersionsForSnapshotExport(configuration);
		}
		//endregion
		//getting latest schedule from cache - and active versions of regions
		ScheduleCache scheduleCache = scheduleProvider.cache();
		// The cache read just above is reused later in convertToVersionIds, so building the map
		// and looking up ids see the same cache instance.
		Map<String, String> regionToActiveVersionMapping = getRegionAndActiveVersionsBasedOnEffectiveDate(profileCode, configuration, scheduleCache);
		log.debug("region to active version mapping:{}", regionToActiveVersionMapping);
		// finding active versions that will be used
		// overriding effective versions and user's version (one from user's custom object)
		overrideActiveVersions(userVersions, configuration.getVersionIdentifiers(), regionToActiveVersionMapping);
		log.debug("region to active version mapping after override:{}", regionToActiveVersionMapping);
		//retrieving version ids
		Set<Integer> versionIds = convertToVersionIds(profileCode, scheduleCache, regionToActiveVersionMapping);
		log.debug("converted version ids:{}", versionIds);
		return versionIds;
	}

	//region snapshot
	private Set<Integer> getAllVersionsForSnapshotExport(EffectiveVersionConfiguration configuration) {
		return configuration.getAllRegionVersionsOnlyForSnapshotExport()
				.stream()
				.map(RegionVersion::getId)
				.collect(Collectors.toSet());
	}
	//endregion

	//region schedule cache logic


	private Collection<Schedule> getSchedulesFromCache(@NotNull String profileCode, @NotNull ScheduleCache scheduleCache) {
		// A profile with no schedules in the cache gives an empty collection, so only the
		// overrides decide the versions.
		return scheduleCache.getSchedules(profileCode)
				.map(ScheduleContainer::getSchedules)
				.orElse(Collections.emptyList());
	}

	private Map<String, String> getRegionAndActiveVersionsBasedOnEffectiveDate(@NotNull String profileCode, @NotNull EffectiveVersionConfiguration configuration, @NotNull ScheduleCache scheduleCache) {
		final Collection<Schedule> schedules = getSchedulesFromCache(profileCode, scheduleCache);
		// Picks the date-based overload when the configuration carries a date, and the
		// active-version-only overload otherwise.
		return configuration.getDate()
				.map(effectiveDate -> createRegionToActiveVersionMapping(profileCode, scheduleCache, schedules, effectiveDate))
				.orElseGet(() -> createRegionToActiveVersionMapping(profileCode, scheduleCache, schedules));

	}

	private Map<String, String> createRegionToActiveVersionMapping(String profileCode, ScheduleCache cache, Collection<Schedule> schedules, Date effectiveDate) {
		log.debug("using effective date:{}", effectiveDate);
		Map<String, String> regionToActiveVersionMapping = new HashMap<>();
		for (Schedule schedule : schedules) {
			// For each schedule, the entry valid at the date wins. When no entry is found, the
			// region's active version is used, and a region with no active version aborts the
			// whole resolution with MissingActiveVersionException.
			Optional<ScheduleEntry> scheduleEntry = schedule.find(effectiveDate);
			if (scheduleEntry.isPresent()) {
				ScheduleEntry entry = scheduleEntry.get();
				// Keyed by the region the entry reports, not by schedule.getRegion(), so two
				// schedules reporting one region keep the version of the one iterated last.
				regionToActiveVersionMapping.put(entry.getRegion(), entry.getVersion());
			} else {
				RegionVersion activeVersion = getActiveVersion(profileCode, cache, schedule);
				regionToActiveVersionMapping.put(activeVersion.getRegion(), activeVersion.getNumber());
			}
		}
		return regionToActiveVersionMapping;
	}

	private RegionVersion getActiveVersion(String profileCode, ScheduleCache cache, Schedule schedule) {
		// This overload reads the cache by region alone and treats null as missing; the
		// Supplier-returning overload below asks by profile and region and gets an Optional.
		return Optional.ofNullable(cache.getActiveVersion(schedule.getRegion()))
				.orElseThrow(() -> new MissingActiveVersionException(profileCode, schedule.getRegion()));
	}

	private Map<String, String> createRegionToActiveVersionMapping(String profileCode, ScheduleCache cache, Collection<Schedule> schedules) {
		Map<String, String> regionToActiveVersionMapping = new HashMap<>();
		for (Schedule schedule : schedules) {
			RegionVersion activeVersion = getActiveVersion(profileCode, cache, schedule);
			regionToActiveVersionMapping.put(activeVersion.getRegion(), activeVersion.getNumber());
		}
		return regionToActiveVersionMapping;
	}

	private void overrideActiveVersions(@NotNull Collection<RegionVersion> userVersions, @NotNull Set<RegionVersionIdentifier> overridingVersions, @NotNull Map<String, String> regionToActiveVersionMapping) {
		// Identifiers are keyed by region code only; Collectors.toMap throws IllegalStateException
		// if two identifiers share a region code.
		Map<String, String> regionToOverrideVersionMapping = overridingVersions.stream()
				.collect(Collectors.toMap(RegionVersionIdentifier::getRegionCode, RegionVersionIdentifier::getVersion));
		// User versions are merged last and replace any identifier for the same region. Example:
		// identifiers {A→2} plus user version A 5 give A→5. putAll then lays this over the
		// schedule map, adding any regions the schedules lacked.
		userVersions.forEach(version -> regionToOverrideVersionMapping.merge(version.getRegion(), version.getNumber(), (oldValue, value) -> value));
		regionToActiveVersionMapping.putAll(regionToOverrideVersionMapping);
	}


	private Set<Integer> convertToVersionIds(@NotNull String profileCode, ScheduleCache scheduleCache, Map<String, String> regionToActiveVersionMapping) {
		// Collected as a set, so two regions that resolve to the same RegionVersion id yield a
		// single id.
		return regionToActiveVersionMapping.entrySet()
				.stream()
				.map(entry -> convertToVersionDto(profileCode, entry.getKey(), entry.getValue(), scheduleCache))
				.map(RegionVersion::getId)
				.collect(Collectors.toSet());
	}

	private RegionVersion convertToVersionDto(@NotNull String profileCode, String regionCode, String version, ScheduleCache scheduleCache) {
		return scheduleCache.getVersionData(profileCode, regionCode, version)
				.orElseGet(getActiveVersion(profileCode, regionCode, scheduleCache));
	}

	private Supplier<RegionVersion> getActiveVersion(@NotNull String profileCode, String regionCode, ScheduleCache scheduleCache) {
		return () -> scheduleCache.getActiveVersion(profileCode, regionCode)
				.orElseThrow(() -> new MissingActiveVersionException(profileCode, regionCode));
	}

	// endregion
}
