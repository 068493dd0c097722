/*
 * Builds the "user@profile" identifier used in cache keys; static-only, never instantiated.
 */
package io.oblevik.runtime.core.domain;

public class SessionIdBuilder {

    private SessionIdBuilder() {
        throw new UnsupportedOperationException("Util class");
    }

    public static String getId(String userName, String profile) {
        return userName + "@" + profile;
    }

}
