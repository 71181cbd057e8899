package com.google.android.gms.location;

import android.content.Context;

/**
 * Stand-in for Play services location (it needs Play services on the device, which can't run
 * here): hands out clients that work on the framework's own location service.
 */
public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient();
    }
}
