package io.oblevik.runtime.distinct;

import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.parameter.ParameterEntry;

/**
 * Strategy for computing hash codes used by {@link DistinctFilter} to bucket
 * parameter entries and output rows while removing duplicates.
 */
public interface HashStrategy {

    /**
     * Equal entries must hash equally, or DistinctFilter will keep duplicates.
     */
    int hash(ParameterEntry e);

    int hash(MultiValue mv);
}
