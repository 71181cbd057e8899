package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the geofencing event (Play services can't run here): reads a transition from the
 * intent that would be sent to the PendingIntent the geofences were registered under. The intent
 * carries the transition, the triggering geofences' request ids and, on failure, an error code.
 */
public final class GeofencingEvent {
    public static final String EXTRA_TRANSITION = "com.google.android.gms.location.stand_in.TRANSITION";
    public static final String EXTRA_GEOFENCE_IDS = "com.google.android.gms.location.stand_in.GEOFENCE_IDS";
    public static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.stand_in.ERROR_CODE";

    private final int transition;
    private final int errorCode;
    private final List<Geofence> triggeringGeofences = new ArrayList<>();

    private GeofencingEvent(Intent intent) {
        transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
        String[] ids = intent.getStringArrayExtra(EXTRA_GEOFENCE_IDS);
        if (ids != null) {
            for (String id : ids) {
                triggeringGeofences.add(() -> id);
            }
        }
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}
