package com.quanolor.event.utils.location;

/**
 *
 * A bunch of handy functions for dealing with geographic coordinates.
 *
 */
public final class GeoUtils
{
    /** Non-instantiatable */
    private GeoUtils() {}

    /**
     * Scales degrees to integer millionths, truncating toward zero; for example 51.5074 gives
     * 51507400 and -0.12345678 gives -123456.
     */
    public static int toE6(double coord)
    {
        return (int) (coord * 1E6);
    }

    public static double fromE6(int coord)
    {
        // Inverse of toE6, though precision lost by truncation in toE6 is not recovered.
        return coord * 1.0E-6;
    }

}
