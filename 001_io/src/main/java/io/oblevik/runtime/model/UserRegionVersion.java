/*
 * Immutable pair of a user name and a region version, exposing the version's profile code.
 */
package io.oblevik.runtime.model;

import jakarta.validation.constraints.NotNull;
import lombok.Value;

@Value
public class UserRegionVersion {
    @NotNull String userName;
    @NotNull RegionVersion regionVersion;

    public String getProfileCode() {
        return regionVersion.getProfileCode();
    }
}
