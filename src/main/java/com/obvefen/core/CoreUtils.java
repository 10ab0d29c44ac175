/*
 * Turns loosely typed values from Gson-parsed maps, where every JSON number arrives as a Double,
 * into strings, ints, doubles and booleans, falling back to a caller's default. It also checks
 * whether Google Play Services can be used on the device.
 */
package com.obvefen.core;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.GeofenceStatusCodes;

import java.util.Locale;

/**
 * Converters for values parsed by Gson, which gives every JSON number as a Double, and checks of
 * the device.
 */
public final class CoreUtils {
    private static final String TAG = "ObveFen.Utils";

    private CoreUtils() {
    }

    /**
     * Ids arrive as strings or numbers: 12.0 gives "12", "12" stays "12", null stays null.
     */
    public static String asString(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            // Whole numbers drop their ".0", so 12.0 gives "12", while 12.5 fails the rint test
            // and gives "12.5". Infinity is excluded because casting it to long would give
            // Long.MAX_VALUE. NaN never equals itself and gives "NaN".
            if (number == Math.rint(number) && !Double.isInfinite(number)) {
                return String.valueOf((long) number);
            }
        }
        return String.valueOf(value);
    }

    /**
     * Fractions are truncated, so 12.7 and "12.7" both give 12. Null, text that does not parse and
     * any other type give defaultValue.
     */
    public static int asInt(Object value, int defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return (int) Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static double asDouble(Object value, double defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static boolean asBoolean(Object value, boolean defaultValue) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            // Only "true" in any letter case gives true. Any other text gives false rather than
            // defaultValue.
            return Boolean.parseBoolean((String) value);
        }
        if (value instanceof Number) {
            // The number is truncated before the test, so 0.5 counts as false.
            return ((Number) value).intValue() != 0;
        }
        return defaultValue;
    }

    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    public static String formatLocale(Locale locale) {
        return locale == null ? null : locale.toString();
    }

    public static boolean checkPlayServices(Context context) {
        // A null context counts as unavailable, so no Play Services call is made.
        if (context == null) {
            return false;
        }
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS) {
            Log.e(TAG, "Google Play Services are not available: " + result);
        }
        return result == ConnectionResult.SUCCESS;
    }

    public static boolean isGooglePlayServicesAvailable() {
        // Before Session.start the application context is null, so this returns false.
        return checkPlayServices(Session.getSession().getApplicationContext());
    }

    public static String getErrorString(int errorCode) {
        // Only GEOFENCE_NOT_AVAILABLE has its own message; every other code is reported with its
        // number.
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return "Geofence service is not available now";
            default:
                return "Unknown geofence error: " + errorCode;
        }
    }
}
