package io.oblevik.runtime.utils.hash;

/**
 * Digest algorithms of {@link HashUtils}; the code is the name the JVM knows the algorithm by.
 */
public enum DigestAlgorithm {

    SHA1("SHA-1"),
    SHA256("SHA-256"),
    MD5("MD5");

    private final String code;

    DigestAlgorithm(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }

}
