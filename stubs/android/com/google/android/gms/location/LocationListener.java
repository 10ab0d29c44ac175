/*
 * Stand-in for Google Play Services' location LocationListener: hears the device's locations.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
