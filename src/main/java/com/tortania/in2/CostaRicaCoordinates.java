package com.tortania.in2;

/**
 * Rough inclusive bounding box around the country. For a latitude inside the band, a longitude
 * between 82.5 and 86.2 is flipped, e.g. (9.9, 84.1) becomes (9.9, -84.1).
 */
final class CostaRicaCoordinates {
    private static final double MIN_LATITUDE = 8.0;
    private static final double MAX_LATITUDE = 11.3;
    private static final double MIN_LONGITUDE = -86.2;
    private static final double MAX_LONGITUDE = -82.5;
    private CostaRicaCoordinates() {}
    static boolean contains(double latitude, double longitude) { return latitude >= MIN_LATITUDE && latitude <= MAX_LATITUDE && longitude >= MIN_LONGITUDE && longitude <= MAX_LONGITUDE; }
    // A longitude given without its minus sign inside the country's latitude band is flipped to west.
    static double normalizeLongitude(double latitude, double longitude) { if (latitude >= MIN_LATITUDE && latitude <= MAX_LATITUDE && longitude >= -MAX_LONGITUDE && longitude <= -MIN_LONGITUDE) return -longitude; return longitude; }
}
