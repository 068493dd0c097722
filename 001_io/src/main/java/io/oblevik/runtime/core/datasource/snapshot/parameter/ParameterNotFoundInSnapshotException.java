package io.oblevik.runtime.core.datasource.snapshot.parameter;

import io.oblevik.runtime.engine.core.UnknownParameterException;

/**
 * The snapshot's form of an unknown parameter, so callers that expect an unknown one (the function log level
 * resolver, the prefetch) take it as such.
 */
public class ParameterNotFoundInSnapshotException extends UnknownParameterException {
    /**
     * Raised when a code and version pair is absent from the snapshot parameters path.
     */
    public ParameterNotFoundInSnapshotException(String code, String version, String snapshotPath) {
        super(String.format("Parameter %s (version: %s) not found in snapshot %s", code, version, snapshotPath));
    }
}
