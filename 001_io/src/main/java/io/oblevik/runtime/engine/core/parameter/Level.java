package io.oblevik.runtime.engine.core.parameter;

import io.oblevik.runtime.engine.core.decoder.ValueDecoder;

/**
 * One input or output column of a parameter.
 */
public interface Level {

    String getName();

    /**
     * Name of the level type, e.g. {@code string}, {@code integer}, {@code number}.
     */
    String getType();

    /**
     * Name of the matcher of an input level, or null for exact matching.
     */
    String getMatcher();

    boolean isReverseMatcher();

    MatchMode getMatchMode();

    /**
     * Name of the function that computes the input value from the context, or null.
     */
    String getLevelCreator();

    /**
     * True for an output level whose cells hold several values.
     */
    boolean isArray();

    /**
     * Decoder of output cells, or null for the standard one.
     */
    ValueDecoder getValueDecoder();
}
