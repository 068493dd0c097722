/*
 * Holds the lookup data for schedules and region versions, all passed in at construction and
 * afterwards only read by this class. Parameter and function schedules and the per-profile
 * ScheduleContainer are found by code in the maps. Region-version lookups scan allVersions in its
 * iteration order and return the first match, so that order decides the result when several
 * versions match. The hash is stored as given, and the set of region codes is derived once in the
 * constructor and used only for the summary in toString.
 */
package pl.dormezo.hyperon.runtime.sync;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;
import pl.dormezo.hyperon.runtime.model.ElementType;
import pl.dormezo.hyperon.runtime.model.RegionVersion;
import pl.dormezo.hyperon.runtime.model.Schedule;
import pl.dormezo.hyperon.runtime.model.region.ScheduleContainer;

public class ScheduleCache {

    /**
     * Parameter code to its schedule.
     */
    private final Map<String, Schedule> parSchedules;

    /**
     * Function code to its schedule.
     */
    private final Map<String, Schedule> funSchedules;

    /**
     * mapa profil => schedule
     */
    private final Map<String, ScheduleContainer> profileToSchedulesMapping;

    /**
     * Supplied by the creator and returned unchanged by getHash; nothing here computes it.
     */
    private final int hash;
    private final Collection<RegionVersion> allVersions;
    /**
     * Distinct region codes in sorted order; one region with several versions or profiles is
     * counted once, so #reg can be smaller than #ver.
     */
    private final Set<String> regionCodes;

    public ScheduleCache(Map<String, Schedule> parSchedules, Map<String, Schedule> funSchedules,
                         Map<String, ScheduleContainer> profileToSchedulesMapping, int hash,
                         Collection<RegionVersion> allVersions) {
        this.parSchedules = parSchedules;
        this.funSchedules = funSchedules;
        this.profileToSchedulesMapping = profileToSchedulesMapping;
        this.hash = hash;
        this.allVersions = allVersions;
        this.regionCodes = new TreeSet<>();
        for (RegionVersion rv : allVersions) {
            regionCodes.add(rv.getRegion());
        }
    }

    /**
     * Ignores the profile, so when several profiles have an active version of the region, the
     * first one in iteration order is returned; null when none is active.
     */
    public RegionVersion getActiveVersion(String regionCode) {
        for (RegionVersion rv : allVersions) {
            if (rv.getRegion().equals(regionCode) && rv.isActive()) {
                return rv;
            }
        }
        return null;
    }

    /**
     *
     * @param profileCode kod profilu np 'profile 1'
     * @param regionCode kod regionu np '/PAR/SER/OKY'
     * @return Optional z wersja regionu
     */
    public Optional<RegionVersion> getActiveVersion(String profileCode, String regionCode) {
        // Uses Objects.equals, so a null profile or region code matches versions whose code is
        // also null; empty when no active version matches.
        return allVersions.stream().filter(rv -> isEqualProfileRegionAndIsActive(profileCode, regionCode, rv)).findFirst();
    }

    /**
     *
     * @param region kod regionu
     * @param version wersja regionu
     * @return wersja regionu
     */
    public RegionVersion getVersionData(String region, String version) {
        // Matches region and version number regardless of profile and returns null, not an empty
        // Optional, when nothing matches.
        return allVersions.stream().filter(rv -> rv.getRegion().equals(region) && rv.getNumber().equals(version)).findFirst().orElse(null);
    }

    /**
     *
     * @param profileCode kod profilu np. 'PROFILE 1'
     * @param regionCode kod regionu np. '/PAR/SER/OKY'
     * @param version wersja regionu
     * @return Optional z wersja regionu
     */
    public Optional<RegionVersion> getVersionData(String profileCode, String regionCode, String version) {
        // Unlike the two-argument form, this requires the profile to match as well and reports
        // absence as an empty Optional.
        return allVersions.stream().filter(rv -> isEqualProfileRegionAndVersion(profileCode, regionCode, version, rv)).findFirst();
    }

    private static boolean isEqualProfileRegionAndIsActive(String p, String r, RegionVersion rv) {
        return Objects.equals(p, rv.getProfileCode()) && Objects.equals(r, rv.getRegion()) && rv.isActive();
    }

    private static boolean isEqualProfileRegionAndVersion(String p, String r, String v, RegionVersion rv) {
        return Objects.equals(p, rv.getProfileCode()) && Objects.equals(r, rv.getRegion()) && Objects.equals(v, rv.getNumber());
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
     * Dispatches by element type; any type other than PARAMETER or FUNCTION raises
     * HyperonRuntimeException instead of returning null.
     */
    public Schedule getSchedule(String elementCode, ElementType type) {
        switch (type) {
            case PARAMETER:
                return getParameterSchedule(elementCode);
            case FUNCTION:
                return getFunctionSchedule(elementCode);
            default:
                throw new HyperonRuntimeException("unexpected MpSchedule.ElementType: " + type);
        }
    }

    public Optional<ScheduleContainer> getSchedules(String profileCode) {
        // A profile with no mapping yields an empty Optional rather than null.
        return Optional.ofNullable(profileToSchedulesMapping.get(profileCode));
    }

    @Override
    public String toString() {
        return "ScheduleCache[hash=" + hash
                + ", #par=" + parSchedules.size()
                + ", #fun=" + funSchedules.size()
                + ", #sch=" + profileToSchedulesMapping.size()
                + ", #reg=" + regionCodes.size()
                + ", #ver=" + allVersions.size()
                + "]";
    }
}
