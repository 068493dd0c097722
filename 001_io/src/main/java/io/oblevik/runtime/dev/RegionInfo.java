/*
 * Immutable pair of a profile and a region code, with Lombok-generated accessors.
 */
package io.oblevik.runtime.dev;

import lombok.Value;

@Value
class RegionInfo {

    String profile;
    String regionCode;

}
