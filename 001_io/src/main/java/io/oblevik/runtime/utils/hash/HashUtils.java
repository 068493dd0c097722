/*
 * Hashes arrays of tokens, or a single text, with an algorithm named by string or DigestAlgorithm,
 * and returns lowercase hex. Every public overload funnels into the private hash(String, byte[],
 * String[]) or into hashText. Both take the pooled digest, reset it, feed it UTF-8 bytes and
 * finish with digest() and encodeHex. A null token, text or separator counts as zero bytes.
 */
package io.oblevik.runtime.utils.hash;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Hashing helpers using thread-local digests, with a configurable separator between tokens.
 */
public class HashUtils {

    private static final char[] DIGITS_LOWER = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    private static final char[] DIGITS_UPPER = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    private static final byte[] DEFAULT_SEPARATOR = bytes(":");
    private static final byte[] EMPTY_ARRAY = new byte[0];

    private HashUtils() {
        throw new UnsupportedOperationException("util class");
    }

    public static String hash(DigestAlgorithm algo, String separator, String[] tokens) {
        return hash(algo, bytes(separator), tokens);
    }

    public static String hash(String algo, String separator, String[] tokens) {
        return hash(algo, bytes(separator), tokens);
    }

    public static String sha1(String separator, String[] tokens) {
        return hash(DigestAlgorithm.SHA1, bytes(separator), tokens);
    }

    public static String sha256(String separator, String[] tokens) {
        return hash(DigestAlgorithm.SHA256, bytes(separator), tokens);
    }

    public static String md5(String separator, String[] tokens) {
        return hash(DigestAlgorithm.MD5, bytes(separator), tokens);
    }

    public static String hash(DigestAlgorithm algo, String[] tokens) {
        return hash(algo, DEFAULT_SEPARATOR, tokens);
    }

    public static String hash(String algo, String[] tokens) {
        return hash(algo, DEFAULT_SEPARATOR, tokens);
    }

    public static String sha1(String... tokens) {
        return hash(DigestAlgorithm.SHA1, DEFAULT_SEPARATOR, tokens);
    }

    public static String sha256(String[] tokens) {
        return hash(DigestAlgorithm.SHA256, DEFAULT_SEPARATOR, tokens);
    }

    public static String md5(String[] tokens) {
        return hash(DigestAlgorithm.MD5, DEFAULT_SEPARATOR, tokens);
    }

    public static String hashText(String algo, String text) {
        MessageDigest digest = getDigest(algo);
        digest.update(bytes(text));
        return toHex(digest);
    }

    public static String hashText(DigestAlgorithm algo, String text) {
        return hashText(algo.code(), text);
    }

    /**
     * The separator follows every token, including the last. With the default, tokens {"a","b"}
     * digest the bytes "a:b:", so hash of {"a"} differs from hashText of "a". An empty array
     * digests no bytes.
     */
    private static String hash(String algo, byte[] separator, String[] tokens) {
        MessageDigest digest = getDigest(algo);
        for (String t : tokens) {
            digest.update(bytes(t));
            digest.update(separator);
        }
        return toHex(digest);
    }

    private static String hash(DigestAlgorithm algo, byte[] separator, String[] tokens) {
        return hash(algo.code(), separator, tokens);
    }

    private static MessageDigest getDigest(String algo) {
        MessageDigest digest = DigestAlgorithmPool.get(algo);
        // Clears any input left in this thread's shared digest by earlier use, so it cannot leak
        // into this hash.
        digest.reset();
        return digest;
    }

    private static String toHex(MessageDigest digest) {
        // digest() also resets the MessageDigest, leaving it empty for the next caller on this
        // thread.
        byte[] hash = digest.digest();
        return encodeHex(hash);
    }

    /**
     * Each byte becomes two characters, high nibble first, so the output is twice the input
     * length. For byte 0xAB (-85), (0xF0 & -85) >>> 4 = 10 gives 'a' and 0x0F & -85 = 11 gives
     * 'b'. Masking before the shift keeps the sign bits of negative bytes out of the index.
     */
    static char[] encodeHex(byte[] data, char[] toDigits) {
        int l = data.length;
        char[] out = new char[l << 1];

        // two characters form the hex value.
        for (int i = 0, j = 0; i < l; i++) {
            out[j++] = toDigits[(0xF0 & data[i]) >>> 4];
            out[j++] = toDigits[0x0F & data[i]];
        }

        return out;
    }

    public static char[] encodeHex(byte[] data, boolean lowercase) {
        return encodeHex(data, lowercase ? DIGITS_LOWER : DIGITS_UPPER);
    }

    public static String encodeHex(byte[] data) {
        return new String(encodeHex(data, true));
    }

    /**
     * Null maps to an empty array, so a null token adds only the separator and hashes like an
     * empty string.
     */
    private static byte[] bytes(String str) {
        if (str == null) {
            return EMPTY_ARRAY;
        }
        return str.getBytes(StandardCharsets.UTF_8);
    }


}
