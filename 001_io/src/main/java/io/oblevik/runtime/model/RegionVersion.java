package io.oblevik.runtime.model;

import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Value;

/**
 * One version of a region of a profile. Two versions are equal when all fields but
 * {@code lastUpdate} are equal; watchers compare the modification time on their own.
 */
@Value
public class RegionVersion {

    int id;
    int regionId;
    String region;
    String number;
    boolean active;
    @EqualsAndHashCode.Exclude
    Date lastUpdate;
    String profileCode;

}
