/*
 * Builds and holds a ScheduleCache that maps the names of the latest parameters and functions to
 * the schedule for their region version's profile and region. The cache is built on first use
 * through cache(), or rebuilt by reload() and swapped in atomically. hash() reports the stored
 * cache's hash, while computeHash() works out a new one from the current schedules and the newest
 * parameter and function update times.
 */
package io.oblevik.runtime.provider;

import io.oblevik.runtime.core.datasource.FunctionDao;
import io.oblevik.runtime.core.datasource.VersionDao;
import io.oblevik.runtime.dao.parameter.ParameterDao;
import io.oblevik.runtime.model.Element;
import io.oblevik.runtime.model.Function;
import io.oblevik.runtime.model.Parameter;
import io.oblevik.runtime.model.RegionVersion;
import io.oblevik.runtime.model.Schedule;
import io.oblevik.runtime.model.region.ScheduleContainer;
import io.oblevik.runtime.sync.ScheduleCache;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
public class MpScheduleProvider {

  private final VersionDao vdao;
  private final ParameterDao pdao;
  private final FunctionDao fdao;
  /**
   * Null until the first build; the AtomicReference lets reload swap in a new cache while readers
   * keep the one they already fetched.
   */
  private AtomicReference<ScheduleCache> cache = new AtomicReference<>();

  ScheduleCache createScheduleCache() {
    log.debug("creating schedule cache...");

    Map<Integer, RegionVersion> versionMap = vdao.getAllRegionVersions();
    Map<String, ScheduleContainer> scheduleMap = vdao.getAllSchedules();

    // load the latest version and map their codes to the schedule
    List<Parameter> params = pdao.getAllHeads();
    List<Function> functions = fdao.getAllHeads();

    Map<String, Schedule> parSchedules =
        mapCodesToSchedules(params, versionMap, scheduleMap);

    Map<String, Schedule> funSchedules =
        mapCodesToSchedules(functions, versionMap, scheduleMap);

    // Computed after mapping, which can add containers and schedules to scheduleMap, so those
    // additions are part of the hash.
    int hash = computeHash(scheduleMap);
    ScheduleCache scheduleCache = new ScheduleCache(parSchedules, funSchedules, scheduleMap, hash, versionMap.values());
    log.debug("created schedule cache: {}", scheduleCache);
    return scheduleCache;
  }

  public int computeHash() {
    // calculate hash code
    // hash is calculated from hashcode of schedules
    // plus latest version of parameter and function
    Map<String, ScheduleContainer> scheduleMap = vdao.getAllSchedules();
    return computeHash(scheduleMap);
  }

  public int computeHash(Map<String, ScheduleContainer> scheduleMap) {
    // hash is calculated from hashcode of schedules plus latest version of parameter and function
    Date parLastupdate = pdao.getMaxLastUpdate();
    Date funLastupdate = fdao.getMaxLastUpdate();
    return computeHash(scheduleMap, parLastupdate, funLastupdate);
  }

  public int hash() {
    ScheduleCache scheduleCache = cache.get();
    // Returns zero while no cache has been built.
    return scheduleCache != null ? scheduleCache.getHash() : 0;
  }

  public void reload() {
    cache.set(createScheduleCache());
  }

  public ScheduleCache cache() {
    // Builds lazily on the first call; later calls return the stored cache until reload replaces
    // it.
    if (cache.get() == null) {
      reload();
    }
    return cache.get();
  }

  private int computeHash(Map<String, ScheduleContainer> scheduleMap, Date... lastupdates) {
    // calculate hash code
    int hash = scheduleMap.hashCode();
    // Each date is folded in the way List.hashCode folds its elements, so swapping the dates
    // changes the result, and a null date counts as time 0.
    for (Date date : lastupdates) {
      hash = 31 * hash + h(date != null ? date.getTime() : 0);
    }
    return hash;
  }

  private int h(long v) {
    // Folds the 64-bit time into 32 bits as Long.hashCode does, then mixes in shifted copies. For
    // v = 128 this gives 128 ^ 1 ^ 8 = 137, and for v = 2^32 + 1 the two halves cancel to 0.
    int h = ((int)(v ^ (v >>> 32)));
    return h ^ (h >>> 7) ^ (h >>> 4);
  }

  private <E extends Element> Map<String, Schedule> mapCodesToSchedules(
      List<E> items,
      Map<Integer, RegionVersion> versionMap,
      Map<String, ScheduleContainer> scheduleMap
  ) {
    Map<String,Schedule> result = new HashMap<>();
    for (E item : items) {
      int rvid = item.getRegionVersionId();
      RegionVersion rv = versionMap.get(rvid);
      // Items whose region version is unknown or has no region get no entry.
      if( rv != null && rv.getRegion() != null ) {
        Schedule sch = getSchedule(scheduleMap, rv.getProfileCode(), rv.getRegion());
        // Items that share a name overwrite each other, so the last one in the list wins.
        result.put(item.getName(), sch);
      }
    }
    return result;
  }

  private Schedule getSchedule(Map<String, ScheduleContainer> map, String profileCode, String regionCode) {
    // Changes the passed map. An unknown profile gets a new container that already holds the
    // region's schedule, and a known profile lacking the region has one added by the supplier.
    return map
        .computeIfAbsent(profileCode, code -> createScheduleContainerWithSchedule(code, regionCode))
        .getSchedule(regionCode)
        .orElseGet(createSchedule(map, profileCode, regionCode));
  }

  private ScheduleContainer createScheduleContainerWithSchedule(String profileCode, String regionCode) {
    ScheduleContainer container = new ScheduleContainer();
    Schedule schedule = new Schedule(profileCode, regionCode);
    container.add(regionCode, schedule);
    return container;
  }

  private Supplier<Schedule> createSchedule(Map<String, ScheduleContainer> map, String profileCode, String regionCode) {
    return () -> {
      Schedule schedule = new Schedule(profileCode, regionCode);
      // The container exists here because computeIfAbsent has just run for the same profile code.
      map.get(profileCode).add(regionCode, schedule);
      return schedule;
    };
  }
}
