package com.obvefen.api.place.data;

import com.obvefen.net.s2s.ParamsProvider;

import java.util.Locale;

/**
 * A point with the radius in meters to search around it and the accuracy of the fix.
 */
public class Coordinates implements ParamsProvider {
    private final double lat;
    private final double lng;
    private final int radius;
    private final float accuracy;

    public Coordinates(double lat, double lng, int radius, float accuracy) {
        this.lat = lat;
        this.lng = lng;
        this.radius = radius;
        this.accuracy = accuracy;
    }

    /**
     * For example "lat=45.5&lng=-73.5&radius=150&accuracy=10.0"; Locale.US keeps the decimal point.
     */
    @Override
    public String toParams() {
        return String.format(Locale.US, "lat=%s&lng=%s&radius=%d&accuracy=%s", lat, lng, radius, accuracy);
    }
}
