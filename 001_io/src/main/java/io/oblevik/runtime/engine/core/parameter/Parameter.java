package io.oblevik.runtime.engine.core.parameter;

import io.oblevik.runtime.provider.ai.AiModelSession;

import java.util.Collection;
import java.util.List;

/**
 * A parameter (decision table): levels, the first {@link #getInputLevels()} of them inputs, and its matrix.
 */
public interface Parameter extends AutoCloseable {

    int getId();

    String getName();

    List<Level> getLevels();

    Collection<ParameterEntry> getEntries();

    int getInputLevels();

    boolean isNullable();

    boolean isDictionary();

    /**
     * True when the matrix is held in memory; otherwise rows are fetched per call.
     */
    boolean isCacheable();

    char getArraySeparator();

    int getRegionVersionId();

    boolean isAiModelSource();

    void setAiSourceSession(AiModelSession<?> session);

    String getDigest();

    /**
     * A light copy of the definition, without entries.
     */
    Parameter getMetadata();

    @Override
    void close();
}
