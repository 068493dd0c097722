package io.oblevik.runtime.model.region;

import lombok.Value;

/**
 * Profile, region and version number that identify one region version.
 */
@Value
public class RegionVersionIdentifier {

    String profileCode;
    String regionCode;
    String version;

}
