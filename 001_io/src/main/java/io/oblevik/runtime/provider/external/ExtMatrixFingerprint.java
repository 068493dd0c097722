/*
 * Immutable record of one load of external matrix data: when it was loaded, the query that
 * produced it, and a hash of its values.
 */
package io.oblevik.runtime.provider.external;

import io.oblevik.runtime.utils.HprDate;

import java.util.Objects;

/**
 * Fingerprint of an external matrix data.
 *
 */
public class ExtMatrixFingerprint {

    private final long loadedAt;
    private final String sql;
    private final String hash;

    public ExtMatrixFingerprint(long loadedAt, String sql, String hash) {
        this.loadedAt = loadedAt;
        this.sql = sql;
        this.hash = hash;
    }

    /**
     * Only the hash decides sameness, and load time and query are ignored. The same data loaded
     * later by another query still counts as the same. A null argument throws.
     */
    public boolean isTheSame(ExtMatrixFingerprint other) {
        return Objects.equals(hash, other.hash);
    }

    public boolean isDifferent(ExtMatrixFingerprint other) {
        return !isTheSame(other);
    }

    public long getLoadedAt() {
        return loadedAt;
    }

    public String getSql() {
        return sql;
    }

    public String getHash() {
        return hash;
    }

    @Override
    public String toString() {
        return "ExtMatrixFingerprint[loadedAt=" + HprDate.formatTimestamp(loadedAt) + ", hash=" + hash + "]";
    }

}
