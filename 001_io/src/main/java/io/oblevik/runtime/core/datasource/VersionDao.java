/*
 * Reads region versions by id, as a list, keyed by id, or per profile or user. It also reads the
 * functions and parameters tied to a region id, schedules keyed by String, and profile lists for a
 * region code. getSystemVersions takes a stage code and a sorted set of version ids to leave out.
 */
package io.oblevik.runtime.core.datasource;

import io.oblevik.runtime.model.RegionVersion;
import io.oblevik.runtime.model.UserRegionVersion;
import io.oblevik.runtime.model.region.ScheduleContainer;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

public interface VersionDao {

    Date getMaxLastUpdate();

    Map<Integer, RegionVersion> getAllRegionVersions();

    List<RegionVersion> getAllRegionVersionsList();

    RegionVersion getRegionVersion(int id);

    List<RegionVersion> getAllRegionVersionsList(final String profile);

    Set<String> getFunctionsWithRegion(int regionId);

    Set<String> getParametersWithRegion(int regionId);

    Map<String, ScheduleContainer> getAllSchedules();

    List<RegionVersion> getUserRegionVersions(String stageCode, String userName);

    List<UserRegionVersion> getAllUserRegionVersions();

    SortedSet<Integer> getSystemVersions(String stageCode, SortedSet<Integer> versionsToOmit);

    List<String> getProfiles(String regionCode);

    List<String> getProfiles(String regionCode, String version);

}
