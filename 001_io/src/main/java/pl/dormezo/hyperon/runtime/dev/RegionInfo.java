package pl.dormezo.hyperon.runtime.dev;

import lombok.Value;

@Value
class RegionInfo {

    String profile;
    String regionCode;

}
