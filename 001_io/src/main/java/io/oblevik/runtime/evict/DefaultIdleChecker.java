/*
 * Decides whether a prepared parameter has been idle too long by comparing its last access time
 * plus a fixed limit in milliseconds against an injected clock.
 */
package io.oblevik.runtime.evict;

import io.oblevik.runtime.engine.core.prepared.PreparedParameter;
import io.oblevik.runtime.utils.Clock;

import java.time.Duration;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DefaultIdleChecker implements IdleChecker {
  private final long maxIdleMillis;

  private final Clock clock;

  public DefaultIdleChecker(long maxIdleMillis, Clock clock) {
    this.maxIdleMillis = maxIdleMillis;
    this.clock = clock;
  }

  public DefaultIdleChecker(Duration duration, Clock clock) {
    this(duration.toMillis(), clock);
  }

  @Override
  public long clockTime() {
    return clock.getTime();
  }

  @Override
  public boolean idleTimeExceeded(PreparedParameter pp) {
    // Strictly greater: with last access 1000 and limit 500, clock time 1500 is not idle, but 1501
    // is.
    return pp.getLastAccess() + maxIdleMillis < clockTime();
  }

  public Duration getIdleTimeout() {
    return Duration.ofMillis(maxIdleMillis);
  }

  @Override
  public String toString() {
    return "DefaultIdleChecker[timeout=" + getIdleTimeout() + ", clock=" + clock + "]";
  }
}
