/*
 * Returns the effective system version ids for a profile, excluding given versions. It reads
 * through the cache first and falls back to the database only on a miss. Each database result is
 * written back to the cache, so a repeated request with the same profile and omitted set is served
 * from memory until that profile is invalidated.
 */
package pl.dormezo.hyperon.runtime.version.system;

import jakarta.validation.constraints.NotNull;

import java.util.SortedSet;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import pl.dormezo.hyperon.runtime.dao.VersionJdbcDao;

@Slf4j
@RequiredArgsConstructor
public class SystemVersionProviderImpl implements SystemVersionProvider {

  private final SystemVersionCache systemVersionCache;

  private final VersionJdbcDao dao;

  @Override
  public SortedSet<Integer> get(
      @NotNull String profileCode, @NotNull SortedSet<Integer> versionIdsToOmit) {
    // orElseGet defers the database call, so it only runs when the cache has no entry.
    return systemVersionCache
        .get(profileCode, versionIdsToOmit)
        .orElseGet(() -> getFromDB(profileCode, versionIdsToOmit));
  }

  private SortedSet<Integer> getFromDB(String profileCode, SortedSet<Integer> versionIdsToOmit) {
    log.debug(
        "cache hit miss, getting system versions for profile code:{} from db", profileCode);
    SortedSet<Integer> systemVersions = dao.getSystemVersions(profileCode, versionIdsToOmit);
    // Caching the freshly loaded set here means the next identical request takes the cache path
    // instead of querying again.
    systemVersionCache.put(profileCode, versionIdsToOmit, systemVersions);
    return systemVersions;
  }
}
