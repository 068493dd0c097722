/*
 * Collects values in the order they are added and hashes them into a fingerprint, logging both the
 * inputs and the result.
 */
package io.oblevik.runtime.provider.external;

import io.oblevik.runtime.utils.HprDate;
import io.oblevik.runtime.utils.hash.HashUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Used to compute {@link ExtMatrixFingerprint}.
 *
 */
@Slf4j
public class ExtMatrixFingerprintBuilder {

    private final List<String> values = new ArrayList<>();

    public void add(String value) {
        values.add(value);
    }

    /**
     * Creates a ExtMatrixFingerprint instance.
     */
    public ExtMatrixFingerprint build(String sql, long timestamp) {
        // Each value is bracketed before hashing, so "a" becomes "[a]" and a null value becomes
        // "[null]" instead of failing. The values "ab","c" and "a","bc" therefore give different
        // tokens.
        String[] tokens = this.values.stream().map(this::wrap).toArray(String[]::new);
        String hash = HashUtils.sha1(tokens);
        log.info("fingerprint calculated:");
        log.info("query  : {}", sql);
        log.info("clock  : ({}) {}", HprDate.formatTimestamp(timestamp), timestamp);
        log.info("values : ({}) {}", values.size(), values);
        log.info("hash   : {}", hash);
        return new ExtMatrixFingerprint(timestamp, sql, hash);
    }

    private String wrap(String value) {
        return "[" + value + "]";
    }

}
