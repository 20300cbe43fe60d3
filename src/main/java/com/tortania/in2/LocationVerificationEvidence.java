/*
 * Decides whether a previously verified location still counts as verified after its coordinates
 * may have changed. The current and verified coordinates arrive as strings, are parsed and
 * compared by great-circle distance, and count as verified only within ACCEPTED_RADIUS_METERS.
 */
package com.tortania.in2;

final class LocationVerificationEvidence {

    /**
     * The radius is inclusive, so a distance of exactly 10 m still counts as verified.
     */
    static final double ACCEPTED_RADIUS_METERS = 10.0;
    private static final double EARTH_RADIUS_METERS = 6_371_000.0;

    private LocationVerificationEvidence() {
    }

    /**
     * Returns false when wasVerified is false or when any string fails to parse. parseDouble
     * throws NumberFormatException on bad text and NullPointerException on null, and both are
     * caught as RuntimeException.
     */
    static boolean remainsVerified(
        boolean wasVerified,
        String latitude,
        String longitude,
        String verifiedLatitude,
        String verifiedLongitude
    ) {
        if (!wasVerified) {
            return false;
        }
        try {
            return distanceMeters(
                Double.parseDouble(latitude),
                Double.parseDouble(longitude),
                Double.parseDouble(verifiedLatitude),
                Double.parseDouble(verifiedLongitude)
            ) <= ACCEPTED_RADIUS_METERS;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    // Haversine great-circle distance
    private static double distanceMeters(
        double firstLatitude,
        double firstLongitude,
        double secondLatitude,
        double secondLongitude
    ) {
        // For example, two points 0.0001° of latitude apart on the same meridian come out about
        // 11.1 m apart, which is outside the 10 m radius.
        double latitudeDelta = Math.toRadians(secondLatitude - firstLatitude);
        double longitudeDelta = Math.toRadians(secondLongitude - firstLongitude);
        double firstLatitudeRadians = Math.toRadians(firstLatitude);
        double secondLatitudeRadians = Math.toRadians(secondLatitude);
        double a = Math.sin(latitudeDelta / 2) * Math.sin(latitudeDelta / 2)
            + Math.cos(firstLatitudeRadians) * Math.cos(secondLatitudeRadians)
            * Math.sin(longitudeDelta / 2) * Math.sin(longitudeDelta / 2);
        // The atan2 form stays numerically stable when a is close to zero, which is the case for
        // nearly identical points.
        return EARTH_RADIUS_METERS * 2 * Math.atan2(
            Math.sqrt(a),
            Math.sqrt(1 - a)
        );
    }
}
