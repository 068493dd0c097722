/*
 * Hands out one MessageDigest per algorithm name per thread, created lazily from the JVM's
 * security providers and kept in a thread-local map so later calls on the same thread reuse it.
 * The returned digest is shared by every caller on that thread and is not reset here, so callers
 * must reset it before use.
 */
package io.oblevik.runtime.utils.hash;

import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public abstract class DigestAlgorithmPool {

    private static ThreadLocal<Map<String, MessageDigest>> pool = ThreadLocal.withInitial(HashMap::new);

    private DigestAlgorithmPool() {
        throw new UnsupportedOperationException("util class");
    }

    public static MessageDigest get(DigestAlgorithm algo) {
        return get(algo.code());
    }

    public static MessageDigest get(String algorithm) {
        Map<String, MessageDigest> map = pool.get();
        MessageDigest digest = map.get(algorithm);
        if (digest == null) {
            // If getInstance fails, the exception propagates before the put, so nothing is cached
            // and the next call tries again.
            digest = getAlgorithm(algorithm);
            map.put(algorithm, digest);
        }
        return digest;
    }

    private static MessageDigest getAlgorithm(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new OblevikRuntimeException("failed to obtain " + algorithm + " algorithm from JVM", e);
        }
    }

}
