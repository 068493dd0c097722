package io.oblevik.runtime.engine.core.prepared;

import io.oblevik.runtime.evict.IdleChecker;
import io.oblevik.runtime.model.Parameter;
import io.oblevik.runtime.provider.external.ExtMatrixFingerprint;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * A parameter ready for evaluation: its metadata, its prepared levels (inputs first) and, when the matrix is
 * held in memory, the index of its rows.
 */
@Getter
public class PreparedParameter {

    private final Parameter metadata;

    private final PreparedLevel[] levels;

    private final int inputLevelsCount;

    /**
     * Output level name to its position in a result row.
     */
    private final Map<String, Integer> outputIndexMap;

    /**
     * The in-memory matrix, or null when rows are fetched per call.
     */
    private final MatrixIndex index;

    private final IdleChecker idleChecker;

    private volatile long lastAccess;

    @Setter
    private volatile boolean beingReloaded;

    @Setter
    private volatile ExtMatrixFingerprint extMatrixFingerprint;

    public PreparedParameter(Parameter metadata, PreparedLevel[] levels, MatrixIndex index, IdleChecker idleChecker) {
        this.metadata = metadata;
        this.levels = levels;
        this.inputLevelsCount = metadata.getInputLevels();
        this.outputIndexMap = outputIndexMap(levels, inputLevelsCount);
        this.index = index;
        this.idleChecker = idleChecker;
        this.extMatrixFingerprint = metadata.getExtMatrixFingerprint();
        touch();
    }

    private static Map<String, Integer> outputIndexMap(PreparedLevel[] levels, int inputCount) {
        Map<String, Integer> map = new HashMap<>();
        for (int i = inputCount; i < levels.length; i++) {
            map.put(levels[i].getName(), i - inputCount);
        }
        return Collections.unmodifiableMap(map);
    }

    public int getId() {
        return metadata.getId();
    }

    public String getName() {
        return metadata.getName();
    }

    public boolean isInMemory() {
        return index != null;
    }

    /**
     * Records an access, on the clock of the idle checker.
     */
    public void touch() {
        lastAccess = idleChecker.clockTime();
    }

    public boolean isIdleTimeExceeded() {
        return idleChecker.idleTimeExceeded(this);
    }

    public boolean hasMatrixChangeDetection() {
        return extMatrixFingerprint != null;
    }

    /**
     * Releases what the parameter holds (the session of an AI model).
     */
    public void close() {
        metadata.close();
    }

    @Override
    public String toString() {
        return "PreparedParameter[" + metadata + (isInMemory() ? ", rows=" + index.size() : ", not in memory") + "]";
    }
}
