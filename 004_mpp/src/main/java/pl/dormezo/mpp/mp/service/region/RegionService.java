package pl.dormezo.mpp.mp.service.region;

import java.util.Collection;

import jakarta.annotation.Nullable;

import pl.dormezo.mpp.domain.region.RegionVersion;

/**
 * Regions of a profile and their versions.
 */
public interface RegionService {

    /**
     * The live versions of the profile's live regions, each with its region.
     */
    Collection<RegionVersion> getAllVersions(String profileCode);

    /**
     * Archives the profile's region, its versions and the parameters, functions and domain
     * elements in them, and drops the versions' schedules and user pins. Running it again does
     * nothing more.
     *
     * @param workSessionId a work session whose copies in the region go as well, while other
     *                      sessions' copies stay; null takes every copy in the region
     */
    void removeRegionWithAttachedElements(Integer regionId, String profileCode, @Nullable Integer workSessionId);
}
