package io.oblevik.runtime.engine.core.prepared;

import io.oblevik.runtime.engine.core.parameter.ParameterEntry;

import lombok.Getter;

/**
 * A matrix row fetched for one call, for parameters whose matrix is not held in memory.
 */
@Getter
public class PreparedEntry {

    private final String[] levels;

    public PreparedEntry(ParameterEntry entry) {
        this.levels = entry.getLevels();
    }
}
