package io.oblevik.runtime.utils;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * Point on the earth: latitude and longitude in degrees, height in metres.
 */
@Value
@AllArgsConstructor
public class Location {

    double latitude;
    double longitude;
    double height;

    public Location(double latitude, double longitude) {
        this(latitude, longitude, 0);
    }

}
