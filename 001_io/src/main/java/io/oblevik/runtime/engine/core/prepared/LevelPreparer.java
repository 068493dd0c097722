/*
 * Single-method contract turning a Level into a PreparedLevel, implementable by lambda.
 */
package io.oblevik.runtime.engine.core.prepared;

import io.oblevik.runtime.engine.core.parameter.Level;

@FunctionalInterface
public interface LevelPreparer {
    PreparedLevel prepare(Level level);
}
