/*
 * Idle checker that never reports a parameter as idle and always reports time zero.
 */
package io.oblevik.runtime.evict;

import io.oblevik.runtime.engine.core.prepared.PreparedParameter;

public class NopIdleChecker implements IdleChecker {

  /**
   * Stateless, so one shared instance serves every caller.
   */
  private static final NopIdleChecker INSTANCE = new NopIdleChecker();

  @Override
  public long clockTime() {
    return 0;
  }

  @Override
  public boolean idleTimeExceeded(PreparedParameter pp) {
    return false;
  }

  public static NopIdleChecker getInstance() {
    return INSTANCE;
  }
}
