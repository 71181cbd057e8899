package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the geofencing client (Play services can't run here): records which geofences are
 * registered under which PendingIntent, the one that GeofencingEvent's transitions are sent to.
 */
public class GeofencingClient {
    private static final Map<PendingIntent, List<Geofence>> registered = new LinkedHashMap<>();

    GeofencingClient() {
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (registered) {
            List<Geofence> fences = registered.get(pendingIntent);
            if (fences == null) {
                fences = new ArrayList<>();
                registered.put(pendingIntent, fences);
            }
            fences.addAll(request.getGeofences());
        }
        return Task.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (registered) {
            registered.remove(pendingIntent);
        }
        return Task.forResult(null);
    }

    /** The geofences registered under this PendingIntent, none if it has none. */
    public List<Geofence> getRegisteredGeofences(PendingIntent pendingIntent) {
        synchronized (registered) {
            List<Geofence> fences = registered.get(pendingIntent);
            return fences == null ? new ArrayList<>() : new ArrayList<>(fences);
        }
    }
}
