/*
 * Enumerates internal diagnostic events, each tied to a fixed lowercase hyphenated code string;
 * callers read that code through code(), not the enum name, for example when building recorder
 * keys.
 */
package io.oblevik.runtime.diagnostic;

public enum InternalEvent {

    // Core cache
    PPCACHE_MISS("ppcache-miss"),
    INDEX_CREATED("index-created"),
    INDEX_REUSED("index-reused"),
    HOTSWAP("hotswap"),
    EVICTION_ENTER("eviction-enter"),
    EVICTION_EXPIRED("eviction-expired"),

    // Common extensions
    EXT_FINGERPRINT_FETCHED("ext-fingerprint-fetched"),
    EXT_FINGERPRINT_THESAME("ext-fingerprint-thesame"),
    EXT_FINGERPRINT_CHANGED("ext-fingerprint-changed"),

    // python extension
    PYTHON_INTERPRETER_CREATED("python-interpreter-created"),
    PYTHON_INTERPRETER_CLOSED("python-interpreter-closed")

    ;

    private final String code;

    InternalEvent(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }

}
