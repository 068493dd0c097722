package io.oblevik.runtime.distinct;

import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.parameter.ParameterEntry;

import java.util.Arrays;

/**
 * {@link HashStrategy} hashing entry levels with {@link Arrays#hashCode} and output rows
 * with their own {@code hashCode}.
 */
public class DefaultHashStrategy implements HashStrategy {

    @Override
    public int hash(ParameterEntry e) {
        // Content-based hash over the levels array, so equal levels in distinct arrays share a
        // bucket.
        return Arrays.hashCode(e.getLevels());
    }

    @Override
    public int hash(MultiValue mv) {
        // Relies on MultiValue hashCode agreeing with its equals, since duplicates are found with
        // equals.
        return mv.hashCode();
    }
}
