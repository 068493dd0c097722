/*
 * Decides, for the calling thread, which version a parameter or function name resolves to, and
 * turns that choice into a "code@version" identifier. Callers first pin versions per profile and
 * region through setEffectiveVersion, or set an effective date, both kept in ThreadLocals so
 * threads never see each other's choices. The decorate methods look up the element's schedule in
 * the ScheduleCache from MpScheduleProvider. A pinned region version takes priority, then the date
 * is matched against the schedule entries, and otherwise the bare name is returned. Pins and the
 * date stay on the thread until one of the clear methods is called.
 */
package pl.dormezo.hyperon.runtime.core.versioninterceptor;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import pl.dormezo.hyperon.runtime.cache.ProfileProvider;
import pl.dormezo.hyperon.runtime.model.ElementType;
import pl.dormezo.hyperon.runtime.model.Schedule;
import pl.dormezo.hyperon.runtime.model.ScheduleEntry;
import pl.dormezo.hyperon.runtime.model.region.RegionVersionIdentifier;
import pl.dormezo.hyperon.runtime.provider.MpScheduleProvider;
import pl.dormezo.hyperon.runtime.sync.ScheduleCache;

public class RuntimeVersionInterceptor implements VersionInterceptor {

    /**
     * Joins a code and a version as "code@version"; the decorate methods return any name already
     * containing "@" untouched, so decorating twice does not nest versions.
     */
    private static final String UID_FORMAT = "%s@%s";
    /**
     * Per-thread map from profile code to that profile's region-to-version pins; versionToUse()
     * creates it on first use, and the clear methods only empty it, never removing it from the
     * ThreadLocal.
     */
    private final ThreadLocal<Map<String, RegionVersionContainer>> versionToUse = new ThreadLocal<>();
    /**
     * Per-thread effective date; setEffectiveDate stores a copy, so a caller mutating its own Date
     * afterwards does not shift the lookup.
     */
    private final ThreadLocal<Date> dateToUse = new ThreadLocal<>();
    private final MpScheduleProvider provider;
    private final ProfileProvider profileProvider;

    public RuntimeVersionInterceptor(MpScheduleProvider provider, ProfileProvider profileProvider) {
        this.provider = provider;
        this.profileProvider = profileProvider;
    }

    @Override
    public String decorateParameterUid(String parameterName) {
        // Names already carrying ":" or "@" are treated as fully qualified and skip every lookup
        // below.
        if (parameterName.contains(":") || parameterName.contains("@")) {
            return parameterName;
        }

        //check regionVersion first
        Map<String, RegionVersionContainer> map = versionToUse.get();
        // The region branch runs only when at least one pin exists on this thread, which is why
        // clearEffectiveVersion drops containers that become empty.
        if (map != null && !map.isEmpty()) {
            Schedule schedule = cache().getParameterSchedule(parameterName);
            if (schedule != null) {
                // Once a schedule is found here the result is final: with schedule region "R",
                // profile "P" and pin P→{R→"3"}, "tariff" becomes "tariff@3", but if P or R has no
                // pin the bare name is returned and the effective date is not consulted.
                return uid(parameterName, schedule, map);
            }
        }

        //check efectiveDate next
        Date date = dateToUse.get();
        if (date != null) {
            Schedule schedule = cache().getParameterSchedule(parameterName);
            if (schedule != null) {
                // With only a date set, the schedule entry found for that date supplies the
                // version; no matching entry gives the bare name.
                return uid(parameterName, schedule, date);
            }
        }

        // No pins, no date, or no schedule for this name in the cache: the name is returned
        // unchanged.
        return parameterName;
    }

    @Override
    public String decorateFunctionUid(String functionName) {
        // Same precedence as decorateParameterUid, but schedules come from the function side of
        // the cache.
        if (functionName.contains(":") || functionName.contains("@")) {
            return functionName;
        }

        //check regionVersion first
        Map<String, RegionVersionContainer> map = versionToUse.get();
        if (map != null && !map.isEmpty()) {
            Schedule schedule = cache().getFunctionSchedule(functionName);
            if (schedule != null) {
                return uid(functionName, schedule, map);
            }
        }

        //check efectiveDate next
        Date date = dateToUse.get();
        if (date != null) {
            Schedule schedule = cache().getFunctionSchedule(functionName);
            if (schedule != null) {
                return uid(functionName, schedule, date);
            }
        }

        return functionName;
    }

    @Override
    public void setEffectiveVersion(String regionCode, String version) {
        // The profile code is resolved from the region and version; when the provider returns
        // empty, nothing is recorded and no error is raised.
        profileProvider.get(regionCode, version)
                .ifPresent(profile -> {
                    Map<String, RegionVersionContainer> profileToVersionContainer = versionToUse();
                    // The first pin for a profile creates its container; a later call for the same
                    // region replaces the earlier version.
                    RegionVersionContainer regionVersionContainer = profileToVersionContainer.computeIfAbsent(profile, (code) -> new RegionVersionContainer());
                    regionVersionContainer.put(regionCode, version);
                });
    }

    @Override
    public void setEffectiveVersion(String profileCode, String regionCode, String version) {
        // Skips the profile lookup, so the caller's profile code is used as given; the container
        // is created on the first pin for that profile.
        RegionVersionContainer container = versionToUse().get(profileCode);
        if (Objects.isNull(container)) {
            container = new RegionVersionContainer();
            versionToUse().put(profileCode, container);
        }
        container.put(regionCode, version);
    }

    @Override
    public void setEffectiveDate(Date effdate) {
        // Passing null behaves like clearEffectiveDate.
        if (effdate == null) {
            dateToUse.remove();
        } else {
            dateToUse.set(new Date(effdate.getTime()));
        }
    }

    @Override
    public void clearEffectiveVersion(String regionCode) {
        // The profile is resolved with a null version; if none is found, no pin is removed.
        profileProvider.get(regionCode, null)
                .ifPresent(profileCode -> clearEffectiveVersion(profileCode, regionCode));
    }

    @Override
    public void clearEffectiveVersion(String profileCode, String regionCode) {
        Map<String, RegionVersionContainer> mapping = versionToUse();
        RegionVersionContainer rvc = mapping.get(profileCode);
        if (Objects.nonNull(rvc)) {
            rvc.remove(regionCode);
            // Removing an emptied container keeps the thread map empty once all pins are gone, so
            // the decorate methods skip the region branch entirely.
            if (rvc.isEmpty()) {
                mapping.remove(profileCode);
            }
        }
    }

    @Override
    public void clearEffectiveVersions() {
        // Clears the pins in place; calling it before any pin exists creates an empty map for this
        // thread.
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
        // An unknown profile yields an empty set; each call builds a new set of identifiers.
        Set<Map.Entry<String, String>> entries = Optional.ofNullable(versionToUse().get(profileCode))
                .map(container -> container.regionToVersionMapping.entrySet())
                .orElse(Collections.emptySet());
        return entries.stream()
                .map(entry -> new RegionVersionIdentifier(profileCode, entry.getKey(), entry.getValue()))
                .collect(Collectors.toSet());
    }

    /**
     * Flattens every profile's pins on this thread into one set of profile/region/version
     * identifiers.
     */
    public Set<RegionVersionIdentifier> getEffectiveVersions() {
        Set<RegionVersionIdentifier> versions = new HashSet<>();
        versionToUse().forEach((profileCode, container) ->
                container.regionToVersionMapping.forEach((region, version) ->
                        versions.add(new RegionVersionIdentifier(profileCode, region, version))));
        return versions;
    }

    public Optional<String> getEffectiveVersion(String code, String profileCode, String regionCode, ElementType elementType) {
        Map<String, RegionVersionContainer> map = versionToUse.get();
        // A pin for exactly this profile and region wins; a known profile lacking this region
        // falls through to the date lookup.
        if (map != null && !map.isEmpty() && map.containsKey(profileCode)) {
            Optional<String> effectiveVersion = map.get(profileCode).get(regionCode);
            if (effectiveVersion.isPresent()) {
                return effectiveVersion;
            }
        }
        // Without a matching pin, the version comes from the schedule entry for the effective
        // date, or is empty.
        return getVersionByEffectiveDate(code, elementType);
    }

    private Optional<String> getVersionByEffectiveDate(String code, ElementType elementType) {
        Date date = dateToUse.get();
        // With no date set, the result is empty even if the cache holds a schedule for the code.
        if (Objects.nonNull(date)) {
            return getSchedule(code, elementType)
                    .flatMap(schedule -> schedule.find(date))
                    .map(ScheduleEntry::getVersion);
        }
        return Optional.empty();
    }

    private Optional<Schedule> getSchedule(String code, ElementType elementType) {
        // The cache may return null for unknown codes, which becomes an empty Optional here.
        return Optional.ofNullable(cache().getSchedule(code, elementType));
    }

    private ScheduleCache cache() {
        return provider.cache();
    }

    private String uid(String code, String ver) {
        // A null version means no decoration: the bare code is returned instead of "code@null".
        return ver != null ? String.format(UID_FORMAT, code, ver) : code;
    }

    private String uid(String code, Schedule schedule, Map<String, RegionVersionContainer> map) {
        String regionCode = schedule.getRegion();
        String profileCode = schedule.getProfileCode();
        // Either a missing profile container or a missing region pin leaves version null, so the
        // bare code comes back.
        String version = Optional.ofNullable(map.get(profileCode))
                .flatMap(container -> container.get(regionCode))
                .orElse(null);
        return uid(code, version);
    }

    private String uid(String code, Schedule schedule, Date date) {
        // No schedule entry matching the date also leaves version null.
        String version = schedule.find(date)
                .map(ScheduleEntry::getVersion)
                .orElse(null);
        return uid(code, version);
    }

    private Map<String, RegionVersionContainer> versionToUse() {
        Map<String, RegionVersionContainer> map = versionToUse.get();
        if (map == null) {
            map = new HashMap<>();
            versionToUse.set(map);
        }
        return map;
    }

    /**
     * Holds the region-to-version pins of one profile; put overwrites, and get returns empty for
     * an unpinned region.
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
