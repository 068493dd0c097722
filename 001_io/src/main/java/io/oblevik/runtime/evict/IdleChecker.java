/*
 * Supplies the current clock time and judges whether a prepared parameter is idle.
 */
package io.oblevik.runtime.evict;

import io.oblevik.runtime.engine.core.prepared.PreparedParameter;

public interface IdleChecker {
  long clockTime();

  boolean idleTimeExceeded(PreparedParameter pp);
}
