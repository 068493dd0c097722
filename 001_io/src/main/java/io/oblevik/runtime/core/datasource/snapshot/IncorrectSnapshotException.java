/*
 * Unchecked exception that carries only a message text, with no cause attached.
 */
package io.oblevik.runtime.core.datasource.snapshot;

public class IncorrectSnapshotException extends RuntimeException {
    public IncorrectSnapshotException(String message) {
        super(message);
    }
}
