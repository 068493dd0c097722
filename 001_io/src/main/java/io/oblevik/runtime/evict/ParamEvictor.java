package io.oblevik.runtime.evict;

import io.oblevik.runtime.diagnostic.OblevikFlightRecorder;
import io.oblevik.runtime.diagnostic.InternalEvent;
import io.oblevik.runtime.engine.core.prepared.CacheEntry;
import io.oblevik.runtime.engine.core.prepared.PreparedParamCache;
import io.oblevik.runtime.engine.core.prepared.PreparedParameter;
import io.oblevik.runtime.model.Parameter;
import io.oblevik.runtime.provider.external.ExtMatrixFingerprint;
import io.oblevik.runtime.provider.external.ExtSqlExecutor;
import io.oblevik.runtime.reload.NopReloader;
import io.oblevik.runtime.reload.Reloader;
import io.oblevik.runtime.utils.Clock;
import io.oblevik.runtime.utils.SystemClock;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

/**
 * Implements logic responsible for identifying in-mem indexes that are eligible for eviction.
 * Such indexes are being evicted and (optionally) reloaded.
 */
@Slf4j
public class ParamEvictor {

  private static final long HOUR = TimeUnit.HOURS.toMillis(1);
  private static final int SECOND_IN_MILLIS = 1_000;

  private final PreparedParamCache indexCache;
  private final Reloader reloader;
  private final Clock clock;
  private final OblevikFlightRecorder flightRecorder;
  private final ExtSqlExecutor sqlExecutor;

  public ParamEvictor(PreparedParamCache indexCache, Clock clock, Reloader reloader,
                      OblevikFlightRecorder flightRecorder, ExtSqlExecutor sqlExecutor) {
    this.indexCache = Objects.requireNonNull(indexCache);
    this.clock = Objects.requireNonNull(clock);
    this.reloader = Objects.requireNonNull(reloader);
    this.flightRecorder = Objects.requireNonNull(flightRecorder);
    this.sqlExecutor = sqlExecutor;
  }

  public ParamEvictor(PreparedParamCache indexCache, Reloader reloader,
                      OblevikFlightRecorder flightRecorder, ExtSqlExecutor sqlExecutor) {
    this(indexCache, new SystemClock(), reloader, flightRecorder, sqlExecutor);
  }

  public ParamEvictor(PreparedParamCache indexCache) {
    this(indexCache, new SystemClock(), new NopReloader(), new OblevikFlightRecorder(), null);
  }

  /**
   * Find in-mem indexes that are eligible for eviction and evict them. Optionally, such indexes
   * will be refreshed instead of a simple eviction.
   */
  public void evict() {
    log.trace("starting parameter eviction");
    flightRecorder.addEvent(InternalEvent.EVICTION_ENTER);

    if (Thread.currentThread().isInterrupted()) {
      log.warn("thread interrupted, stopping eviction");
      return;
    }

    List<CacheEntry<PreparedParameter>> cached = indexCache.list();
    log.trace("fetched {} cached parameters", cached.size());

    for (CacheEntry<PreparedParameter> e : cached) {
      PreparedParameter pp = e.getValue();
      int pid = pp.getId();
      if (isExpired(pp) && isNotBeingReloaded(pp)) {
        flightRecorder.addEvent(InternalEvent.EVICTION_EXPIRED);
        log.info("in-mem index [{}] expired, invalidating or reloading ({})...", pp.getName(), pid);
        invalidateOrReload(pid);
      } else if (isIdleTimeout(pp)) {
        log.info("in-mem index [{}] idle timeout, invalidating ({})...", pp.getName(), pid);
        indexCache.invalidate(pid);
      }
    }
    log.trace("parameter eviction finished");
  }

  /**
   * Hotswap the parameter, or invalidate it in the cache and reload it, or only invalidate it,
   * depending on what the reloader allows.
   */
  private void invalidateOrReload(int pid) {
    if (reloader.isEligibleForReload(pid)) {
      if (reloader.isEligibleForHotswap(pid)) {
        log.info("parameter {} - async load + hotswap", pid);
        reloader.hotswapParameter(pid);
      } else {
        log.info("parameter {} - cache remove + async load", pid);
        indexCache.invalidate(pid);
        reloader.reloadParameter(pid);
      }
    } else {
      log.info("parameter {} - remove from cache", pid);
      indexCache.invalidate(pid);
    }
  }

  /**
   * Check whether parameter is eligible for eviction.
   *
   * @param pp prepared parameter to check
   * @return {@code true} for eligible for eviction, {@code false} otherwise
   */
  private boolean isExpired(PreparedParameter pp) {
    Parameter p = pp.getMetadata();
    if (!p.isAutoRefresh()) {
      return false;
    }
    String periodText = p.getAutoRefreshPeriod();

    log.trace("checking parameter {} with auto-refresh period: {}", p.getName(), periodText);

    long ttl = IntervalParser.parse(periodText);
    if (!isTTLValid(ttl)) {
      ttl = HOUR;
    }

    if (pp.hasMatrixChangeDetection()) {
      return isTimeToRefreshFingerprint(pp, ttl) && checkAndRefreshFingerprint(pp, p);
    }

    return isExpiredByTTL(p, ttl);
  }

  private boolean checkAndRefreshFingerprint(PreparedParameter pp, Parameter p) {
    ExtMatrixFingerprint prevFingerprint = pp.getExtMatrixFingerprint();
    ExtMatrixFingerprint currFingerprint = sqlExecutor.fetchMatrixFingerprint(p);
    if (currFingerprint.isDifferent(prevFingerprint)) {
      log.info("matrix fingerprint has changed for parameter: {}", pp.getName());
      log.debug("prev: {}", prevFingerprint);
      log.debug("curr: {}", currFingerprint);
      flightRecorder.addEvent(InternalEvent.EXT_FINGERPRINT_CHANGED, pp.getName());

      return true;
    } else {
      flightRecorder.addEvent(InternalEvent.EXT_FINGERPRINT_THESAME, pp.getName());

      pp.setExtMatrixFingerprint(currFingerprint);
      return false;
    }
  }

  private boolean isTimeToRefreshFingerprint(PreparedParameter pp, long ttl) {
    long timeElapsed = clock.getTime() - pp.getExtMatrixFingerprint().getLoadedAt();
    return timeElapsed >= ttl;
  }

  private boolean isExpiredByTTL(Parameter p, long ttl) {
    long timeElapsed = clock.getTime() - p.getLoadedAtMillis();
    return timeElapsed >= ttl;
  }

  private boolean isNotBeingReloaded(PreparedParameter pp) {
    return !pp.isBeingReloaded();
  }

  /**
   * Check whether interval is valid for auto-refresh cycle. Interval cannot be too short (at
   * least 1 second).
   *
   * @param ttl TTL to check
   * @return {@code true} if interval is valid, {@code false} otherwise
   */
  private boolean isTTLValid(long ttl) {
    return ttl >= SECOND_IN_MILLIS;
  }

  private boolean isIdleTimeout(PreparedParameter pp) {
    return pp.isIdleTimeExceeded();
  }
}
