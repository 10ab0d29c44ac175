/*
 * Stand-in for Google Play Services' LocationServices on this device. A test or run moves the
 * device with setDeviceLocation, as the device's own location hardware would report it.
 */
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final GeofencingApi GeofencingApi = new GeofencingApi();

    private LocationServices() {
    }

    /** The device is now at location: location listeners hear it and geofences are crossed. */
    public static void setDeviceLocation(Location location) {
        FusedLocationApi.report(location);
        GeofencingApi.check(location);
    }
}
