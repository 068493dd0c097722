/*
 * Signals that no active version exists for a region on a profile, and keeps both codes for
 * callers.
 */
package io.oblevik.runtime.exception;

public class MissingActiveVersionException extends OblevikRuntimeException {

    private final String regionCode;
    private final String profileCode;

    /**
     * The profile code comes first here, while the message names the region first.
     */
    public MissingActiveVersionException(String profileCode, String regionCode) {
        super("Active version for region: " + regionCode + " on profile " + profileCode + " not found");
        this.regionCode = regionCode;
        this.profileCode = profileCode;
    }

    public String getRegionCode() {
        return regionCode;
    }

    public String getProfileCode() {
        return profileCode;
    }

}
