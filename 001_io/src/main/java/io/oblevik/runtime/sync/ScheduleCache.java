/*
 * Immutable-reference snapshot of parameter and function schedules by code, profile-to-schedule
 * containers, and all region versions, with an externally supplied hash. Version lookups scan the
 * whole version collection and return the first match in its iteration order.
 */
package io.oblevik.runtime.sync;

import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.model.ElementType;
import io.oblevik.runtime.model.RegionVersion;
import io.oblevik.runtime.model.Schedule;
import io.oblevik.runtime.model.region.ScheduleContainer;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

public class ScheduleCache {
    private final Map<String, Schedule> parSchedules;
    private final Map<String, Schedule> funSchedules;
    private final Map<String, ScheduleContainer> profileToSchedulesMapping;
    /**
     * Stored exactly as passed; it is not computed from the maps.
     */
    private final int hash;

    private final Collection<RegionVersion> allVersions;

    private final Set<String> regionCodes;

    public ScheduleCache(Map<String, Schedule> parSchedules,
                         Map<String, Schedule> funSchedules,
                         Map<String, ScheduleContainer> profileToSchedulesMapping, int hash,
                         Collection<RegionVersion> allVersions) {
        this.parSchedules = parSchedules;
        this.funSchedules = funSchedules;
        this.profileToSchedulesMapping = profileToSchedulesMapping;
        this.hash = hash;
        this.allVersions = allVersions;

        // A sorted set removes duplicate regions; it is used only for the count in toString.
        regionCodes = new TreeSet<>();
        for(RegionVersion rv : allVersions) {
            regionCodes.add(rv.getRegion());
        }
    }

    /**
     * Returns null when the region has no active version; if several are active, the first in
     * iteration order wins.
     */
    public RegionVersion getActiveVersion(String regionCode){

        for(RegionVersion rv : allVersions){
            if(rv.getRegion().equals(regionCode) && rv.isActive())
                return rv;
        }
        return null;

    }


    /**
     * Unlike the overload above, this also matches the profile and returns an empty Optional
     * rather than null.
     */
    public Optional<RegionVersion> getActiveVersion(String profileCode, String regionCode ){
        return allVersions.stream().filter(rv -> isEqualProfileRegionAndIsActive(profileCode, regionCode, rv)).findFirst();
    }

    public RegionVersion getVersionData(String region, String version) {
        return allVersions.stream().filter(rv -> rv.getRegion().equals(region) && rv.getNumber().equals(version) ).findFirst().orElse(null);
    }

    public Optional<RegionVersion> getVersionData(String profileCode, String regionCode, String version) {

        return allVersions.stream().filter(rv -> isEqualProfileRegionAndVersion(profileCode, regionCode, version, rv)).findFirst();
    }

    private static boolean isEqualProfileRegionAndIsActive(String profile, String region, RegionVersion regionVersion) {
        // Objects.equals lets a null argument match a null field.
        return Objects.equals(profile, regionVersion.getProfileCode()) && Objects.equals(region, regionVersion.getRegion()) && regionVersion.isActive();
    }

    private static boolean isEqualProfileRegionAndVersion(String profile, String region, String version, RegionVersion regionVersion) {
        return Objects.equals(profile, regionVersion.getProfileCode()) && Objects.equals(region, regionVersion.getRegion()) && Objects.equals(version, regionVersion.getNumber());
    }

    public int getHash() {
        return hash;
    }

    public Schedule getParameterSchedule(String parameterCode) {
        return parSchedules.get(parameterCode);
    }

    public Schedule getFunctionSchedule(String functionCode) {
        return funSchedules.get(functionCode);
    }

    /**
     * Types other than PARAMETER and FUNCTION throw instead of returning null.
     */
    public Schedule getSchedule(String elementCode, ElementType type) {
        switch (type) {
            case PARAMETER:
                return getParameterSchedule(elementCode);
            case FUNCTION:
                return getFunctionSchedule(elementCode);
            default:
                throw new OblevikRuntimeException("unexpected MpSchedule.ElementType: " + type);
        }
    }

    /**
     * Empty when the profile has no container.
     */
    public Optional<ScheduleContainer> getSchedules(String profileCode) {
        return Optional.ofNullable(profileToSchedulesMapping.get(profileCode));
    }

    @Override
    public String toString() {
        return "ScheduleCache[hash=" + hash + ", #par=" + parSchedules.size() + ", #fun=" + funSchedules.size() +
                ", #sch=" + profileToSchedulesMapping.size() + ", #reg=" + regionCodes.size() +
                ", #ver=" + allVersions.size() + "]";
    }
}
