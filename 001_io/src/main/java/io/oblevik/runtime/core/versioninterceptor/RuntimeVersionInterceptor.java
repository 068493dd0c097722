/*
 * Keeps effective versions and an effective date per thread, and uses them to rewrite parameter
 * and function codes into versioned uids. Versions are stored per profile as a region-to-version
 * map, while the date sits in a separate ThreadLocal. Setters and clear methods change only the
 * calling thread's state, so a thread sets its state before decorating and clears it afterwards,
 * or the values stay bound to it. Decoration resolves the version from explicit settings first,
 * then from the date.
 */
package io.oblevik.runtime.core.versioninterceptor;

import io.oblevik.runtime.cache.ProfileProvider;
import io.oblevik.runtime.model.ElementType;
import io.oblevik.runtime.model.Schedule;
import io.oblevik.runtime.model.ScheduleEntry;
import io.oblevik.runtime.model.region.RegionVersionIdentifier;
import io.oblevik.runtime.provider.MpScheduleProvider;
import io.oblevik.runtime.sync.ScheduleCache;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Thread safe version resolver.
 *
 */
public class RuntimeVersionInterceptor implements VersionInterceptor {

	/**
	 * Joins code and version; for example, code rate and version 3 give rate@3.
	 */
	private static final String UID_FORMAT = "%s@%s";

	private final ThreadLocal<Map<String, RegionVersionContainer>> versionToUse = new ThreadLocal<>();

	private final ThreadLocal<Date> dateToUse = new ThreadLocal<>();

	private final MpScheduleProvider provider;
	private final ProfileProvider profileProvider;

	public RuntimeVersionInterceptor(MpScheduleProvider provider, ProfileProvider profileProvider) {
		this.provider = provider;
		this.profileProvider = profileProvider;
	}

	@Override
	public String decorateParameterUid(String code) {

		// A code already containing ':' or '@' is treated as decorated and returned unchanged.
		if (code.contains(":") || code.contains("@")) {
			return code;
		}

		Map<String, RegionVersionContainer> map = versionToUse.get();
		// When any explicit version is set and the code has a schedule, the result comes from the
		// map alone. If that schedule's profile and region have no version set, the plain code is
		// returned and the effective date is not consulted.
		if (map != null && !map.isEmpty()) {
			Schedule schedule = cache().getParameterSchedule(code);
			if (schedule != null) {
				return uid(code, schedule, map);
			}
		}

		// Reached only when no explicit versions are set or the code has no schedule; a date with
		// no matching schedule entry also yields the plain code.
		Date date = dateToUse.get();
		if (date != null ) {
			Schedule schedule = cache().getParameterSchedule(code);
			if (schedule != null) {
				return uid(code, schedule, date);
			}

		}

		return code;
	}

	@Override
	public String decorateFunctionUid(String code) {

		if (code.contains(":") || code.contains("@")) {
			return code;
		}

		Map<String, RegionVersionContainer> map = versionToUse.get();
		if (map != null && !map.isEmpty()) {
			Schedule schedule = cache().getFunctionSchedule(code);
			if (schedule != null) {
				return uid(code, schedule, map);
			}

		}

		Date date = dateToUse.get();
		if (date != null) {
			Schedule schedule = cache().getFunctionSchedule(code);
			if (schedule != null) {
				return uid(code, schedule, date);
			}
		}

		return code;
	}

	/**
	 * There is no effective way to link region with profile, so event with region name, this method iterates over all properly set
	 * profiles with region to find the one that is valid.
	 */
	@Override
	public void setEffectiveVersion(String regionCode, String version) {
		// The profile is looked up from region and version; when none is found, nothing is stored
		// and no error is raised.
		profileProvider.get(regionCode, version)
				.ifPresent(profile -> {
					final Map<String, RegionVersionContainer> profileToVersionContainer = versionToUse();
					RegionVersionContainer rvc = profileToVersionContainer.computeIfAbsent(profile, code -> new RegionVersionContainer());
					rvc.put(regionCode, version);
				});

	}

	@Override
	public void setEffectiveVersion(String profileCode, String regionCode, String version) {
		final Map<String, RegionVersionContainer> profileToVersionContainer = versionToUse();
		RegionVersionContainer rvc = profileToVersionContainer.get(profileCode);
		if (Objects.isNull(rvc)) {
			rvc = new RegionVersionContainer();
			profileToVersionContainer.put(profileCode, rvc);
		}

		rvc.put(regionCode, version);
	}

	@Override
	public void setEffectiveDate(Date effDate) {
		if (effDate == null) {
			dateToUse.remove();
		} else {
			// A copy is stored, so later changes to the caller's Date don't alter this thread's
			// date; null clears it instead.
			dateToUse.set(new Date(effDate.getTime()));
		}
	}


	/**
	 * There is no effective way to link region with profile, so event with region name, this method iterates over all properly set
	 * profiles with region to find the one that is valid for removal.
	 */
	@Override
	public void clearEffectiveVersion(String regionCode) {
		// Looks up the profile with a null version; if none is found, nothing is cleared.
		profileProvider.get(regionCode, null).ifPresent(profileCode ->
				clearEffectiveVersion(profileCode, regionCode)
		);
	}

	@Override
	public void clearEffectiveVersion(String profileCode, String regionCode) {
		Map<String, RegionVersionContainer> mapping = versionToUse();
		final RegionVersionContainer rvc = mapping.get(profileCode);
		if (Objects.nonNull(rvc)) {
			rvc.remove(regionCode);
			// Dropping empty containers keeps containsKey in getEffectiveVersion true only for
			// profiles that still hold versions.
			if (rvc.isEmpty()) { //removing mapping
				mapping.remove(profileCode);
			}
		}
	}

	@Override
	public void clearEffectiveVersions() {
		// Empties the map but leaves it bound to the thread; decoration's isEmpty check treats
		// that the same as no versions.
		versionToUse().clear();
	}

	@Override
	public void clearEffectiveDate() {
		dateToUse.remove();
	}

	@Override
	public void clearEffectiveSetup() {
		clearEffectiveVersions();
		clearEffectiveDate();
	}


	@Override
	public Optional<Date> getEffectiveDate() {
		return Optional.ofNullable(dateToUse.get());
	}

	@Override
	public Set<RegionVersionIdentifier> getEffectiveVersions(String profileCode) {
		final Set<Map.Entry<String, String>> entries = Optional.ofNullable(versionToUse().get(profileCode))
				.map(container -> container.regionToVersionMapping.entrySet())
				.orElse(Collections.emptySet());

		return entries.stream()
				.map(entry -> new RegionVersionIdentifier(profileCode, entry.getKey(), entry.getValue()))
				.collect(Collectors.toSet());

	}

	public Set<RegionVersionIdentifier> getEffectiveVersions() {
		Set<RegionVersionIdentifier> versions = new HashSet<>();
		versionToUse()
				.forEach((profileCode, container) -> container.regionToVersionMapping
						.forEach((region, version) -> versions.add(new RegionVersionIdentifier(profileCode, region, version)))
				);
		return versions;
	}

	/**
	 * Returns the version set for the region, otherwise the version scheduled at the effective date.
	 */
	public Optional<String> getEffectiveVersion(String code, String profileCode, String regionCode, ElementType elementType) {
		Map<String, RegionVersionContainer> map = versionToUse.get();
		// An explicit version for the profile and region wins. Otherwise, including when the
		// profile has versions but none for this region, the date-based lookup is used.
		if (map != null && !map.isEmpty() && map.containsKey(profileCode)) {
			Optional<String> effectiveVersion = map.get(profileCode).get(regionCode);
			if (effectiveVersion.isPresent()) {
				return effectiveVersion;
			}
		}

		return getVersionByEffectiveDate(code, elementType);
	}

	private Optional<String> getVersionByEffectiveDate(String code, ElementType elementType) {
		final Date date = dateToUse.get();
		if (Objects.nonNull(date)) {
			// Empty when no date is set, the code has no schedule for the element type, or the
			// schedule has no entry at that date.
			return getSchedule(code, elementType)
					.flatMap(s -> s.find(date))
					.map(ScheduleEntry::getVersion);
		}
		return Optional.empty();
	}


	private Optional<Schedule> getSchedule(String code, ElementType elementType) {
		return Optional.ofNullable(cache().getSchedule(code, elementType));
	}

	private ScheduleCache cache() {
		return provider.cache();
	}


	private String uid(String code, String ver) {
		return ver != null ? String.format(UID_FORMAT, code, ver) : code;
	}

	private String uid(String code, Schedule schedule, Map<String, RegionVersionContainer> map) {
		String regionCode = schedule.getRegion();
		String profileCode = schedule.getProfileCode();
		// Null when the schedule's profile or region has no explicit version, which makes uid
		// return the code unchanged.
		String version = Optional.ofNullable(map.get(profileCode)) .flatMap(rvc -> rvc.get(regionCode)).orElse(null);
		return uid(code, version);
	}

	private String uid(String code, Schedule schedule, Date date) {
		String version = schedule.find(date).map(ScheduleEntry::getVersion).orElse(null);
		return uid(code, version);
	}

	private Map<String, RegionVersionContainer> versionToUse() {
		// Created lazily on first use per thread, so set and clear methods never see null, while
		// the decorate methods read the ThreadLocal directly and must check for it.
		Map<String, RegionVersionContainer> map = versionToUse.get();
		if (map == null) {
			map = new HashMap<>();
			versionToUse.set(map);
		}
		return map;
	}

	/**
	 * Region code to version number for one profile; regions that are absent read as
	 * Optional.empty().
	 */
	private class RegionVersionContainer {
		private Map<String, String> regionToVersionMapping = new HashMap<>();

		void put(String regionCode, String version) {
			regionToVersionMapping.put(regionCode, version);
		}

		Optional<String> get(String regionCode) {
			return Optional.ofNullable(regionToVersionMapping.get(regionCode));
		}

		void remove(String regionCode) {
			regionToVersionMapping.remove(regionCode);
		}

		boolean isEmpty() {
			return regionToVersionMapping.isEmpty();
		}
	}

}
