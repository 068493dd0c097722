/*
 * Keeps effective system version ids in memory, keyed by profile code and the set of version ids
 * to leave out. Callers put a computed result, look it up later as an Optional, and drop all
 * results for a profile through invalidate. Profile codes are upper-cased inside the key, so
 * lookups and invalidation ignore case.
 */
package pl.dormezo.hyperon.runtime.version.system;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class SystemVersionCacheMapImpl implements SystemVersionCache {

  /**
   * Concurrent map so puts, lookups and invalidation can run from several threads; it rejects null
   * values, so the stored id set must be non-null.
   */
  private final Map<EffectiveVersionCacheKey, SortedSet<Integer>> cache =
      new ConcurrentHashMap<>();

  @Override
  public void put(
      String profileCode,
      SortedSet<Integer> versionIdsToOmit,
      SortedSet<Integer> effectiveVersionIds) {
    if (log.isDebugEnabled()) {
      log.debug(
          "adding to effective versions cache version ids:{}, in profile:{} and versionIds to omi:{}",
          effectiveVersionIds,
          profileCode,
          versionIdsToOmit);
    }
    // A later put with an equal key, meaning the same profile ignoring case and an equal set,
    // replaces the earlier entry.
    cache.put(new EffectiveVersionCacheKey(profileCode, versionIdsToOmit), effectiveVersionIds);
  }

  @Override
  public Optional<SortedSet<Integer>> get(
      String profileCode, SortedSet<Integer> versionIdsToOmit) {
    // An empty Optional means a cache miss; the raw lookup returns null in that case.
    return Optional.ofNullable(getFromCache(profileCode, versionIdsToOmit));
  }

  private SortedSet<Integer> getFromCache(
      String profileCode, SortedSet<Integer> versionIdsToOmit) {
    if (log.isDebugEnabled()) {
      log.debug(
          "searching in system version cache, profile code:{}, versionIds to omit:{}",
          profileCode,
          versionIdsToOmit);
    }
    SortedSet<Integer> systemVersionIds =
        cache.get(new EffectiveVersionCacheKey(profileCode, versionIdsToOmit));
    log.debug("cache hit:{}", Objects.nonNull(systemVersionIds));
    if (log.isTraceEnabled()) {
      log.trace("returned system version ids from cache:{}", systemVersionIds);
    }
    return systemVersionIds;
  }

  @Override
  public void invalidate(String profileCode) {
    log.debug(
        "invalidating system version cache entries for profile code:{} (case insensitive)",
        profileCode);
    // Removes every entry whose profile matches ignoring case, whatever omitted-version set it was
    // stored with; e.g. invalidate("abc") drops entries put under "ABC" with {1} and with {1,2}.
    cache
        .entrySet()
        .removeIf(
            entry ->
                StringUtils.equalsIgnoreCase(profileCode, entry.getKey().getProfileCode()));
  }

  @Data
  private class EffectiveVersionCacheKey {

    private final String profileCode;

    private final SortedSet<Integer> omittedVersionsId;

    private EffectiveVersionCacheKey(
        String profileCode, SortedSet<Integer> omittedVersionsId) {
      // Upper-casing makes "abc" and "ABC" the same key; a null code stays null.
      this.profileCode = StringUtils.upperCase(profileCode);
      this.omittedVersionsId = omittedVersionsId;
    }
  }
}
