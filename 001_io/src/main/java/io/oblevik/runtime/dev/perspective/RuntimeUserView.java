/*
 * Maps each region to the version a user has chosen as current; DevModeProvider.getUserVersion
 * reads it.
 */
package io.oblevik.runtime.dev.perspective;

import java.util.HashMap;
import java.util.Map;

import lombok.ToString;

@ToString
public class RuntimeUserView {
    private final String user;
    private final Map<String, String> userVersions = new HashMap<>();

    public RuntimeUserView(String user) {
        this.user =user;
    }

    /**
     * Set a version as current for a region.
     */
    public void setVersion(String region, String version) {
        // A later call for the same region replaces the earlier version.
        userVersions.put(region, version);
    }

    /**
     * Null when no version was set for the region.
     */
    public String getVersion(String region) {
        return userVersions.get(region);
    }

}
