/*
 * Unchecked, so it can leave file-visitor methods and lambdas that cannot declare IOException.
 * Both constructors pass their arguments straight to RuntimeException.
 */
package io.oblevik.runtime.core.datasource.snapshot.domain;

public class ImportSnapshotException extends RuntimeException {

    private static final long serialVersionUID = -377245555858857507L;

    public ImportSnapshotException(String message) {
        super(message);
    }

    public ImportSnapshotException(String message, Throwable cause) {
        super(message, cause);
    }
}
