package io.oblevik.runtime.utils;

/**
 * Distances between points on the earth, taken as a sphere.
 */
public final class DistanceCalculator {

    /**
     * Mean radius of the earth in metres.
     */
    public static final double EARTH_RADIUS = 6_371_000;

    private DistanceCalculator() {
        throw new UnsupportedOperationException("util class");
    }

    /**
     * Great-circle (haversine) distance in metres; a difference in height is added to it as the
     * other leg of a right triangle.
     */
    public static double calculateHaversineDistance(Location from, Location to) {
        double dLat = Math.toRadians(to.getLatitude() - from.getLatitude());
        double dLon = Math.toRadians(to.getLongitude() - from.getLongitude());
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(from.getLatitude())) * Math.cos(Math.toRadians(to.getLatitude()))
                * Math.pow(Math.sin(dLon / 2), 2);
        double distance = EARTH_RADIUS * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double height = to.getHeight() - from.getHeight();
        return Math.sqrt(distance * distance + height * height);
    }

}
