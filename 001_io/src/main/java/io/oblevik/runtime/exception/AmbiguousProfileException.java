/*
 * Carries the matching profiles, the region and an optional version, and folds them into the
 * message.
 */
package io.oblevik.runtime.exception;

import java.util.List;

import lombok.Getter;

/**
 * Thrown when more than one profile matches a region (and version).
 */
@Getter
public class AmbiguousProfileException extends OblevikRuntimeException {

    private static final long serialVersionUID = 1L;

    private final List<String> profiles;
    private final String regionCode;
    private final String version;

    public AmbiguousProfileException(List<String> profiles, String regionCode, String message) {
        this(profiles, regionCode, null, message);
    }

    public AmbiguousProfileException(List<String> profiles, String regionCode, String version, String message) {
        // With message "Ambiguous", region "EU", no version and profiles [a, b], the text is
        // "Ambiguous [region: EU, profiles: [a, b]]". A version adds ", version: " and its value
        // after the region.
        super(message + " [region: " + regionCode + (version != null ? ", version: " + version : "")
                + ", profiles: " + profiles + "]");
        this.profiles = profiles;
        this.regionCode = regionCode;
        this.version = version;
    }

}
