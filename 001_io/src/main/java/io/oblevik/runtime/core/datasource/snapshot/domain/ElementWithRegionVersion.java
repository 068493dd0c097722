package io.oblevik.runtime.core.datasource.snapshot.domain;

import lombok.Value;

/**
 * Element directory found under a region version directory of a snapshot.
 */
@Value
public class ElementWithRegionVersion {
    String name;
    String regionCode;
    String version;
}
