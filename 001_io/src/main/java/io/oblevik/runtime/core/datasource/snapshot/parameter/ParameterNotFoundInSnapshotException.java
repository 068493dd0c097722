package io.oblevik.runtime.core.datasource.snapshot.parameter;

public class ParameterNotFoundInSnapshotException extends RuntimeException {
    /**
     * Raised when a code and version pair is absent from the snapshot parameters path.
     */
    public ParameterNotFoundInSnapshotException(String code, String version, String snapshotPath) {
        super(String.format("Parameter %s (version: %s) not found in snapshot %s", code, version, snapshotPath));
    }
}
