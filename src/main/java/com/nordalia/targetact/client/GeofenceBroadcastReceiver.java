/*
 * Turns geofence broadcasts from Google Play location services into TargetActClient events.
 * onReceive reads the GeofencingEvent from the intent. For each triggering geofence it puts the
 * request id under "geo_id" and pushes "geofence enter", "geofence dwell" or "geofence exit"
 * according to the transition, or "geofence error" when the event reports an error. Before each
 * push the client is initialized if it is not yet, so the receiver also works when the process was
 * started only for this broadcast.
 */
package com.nordalia.targetact.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import support.GamoogaException;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // One params object is shared by the whole loop, so each geofence's id overwrites the
        // previous "geo_id" before its event is pushed; the fixed "-" entry goes out with every
        // event.
        JSONObject params = new JSONObject();
        try {
            params.put("-", "-");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Get the transition type.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        // A value of -1 means the intent carried no transition, so nothing is reported.
        if(geofenceTransition != -1) {
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
            for (Geofence triggeringGeofence : triggeringGeofences) {
                String geofenceId = triggeringGeofence.getRequestId();
                try {
                    params.put("geo_id", geofenceId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Report a geofencing error and stop handling this event.
                if (geofencingEvent.hasError()) {
                    // The error path returns on the first geofence, so a broadcast with an error
                    // pushes at most one "geofence error" event, carrying that geofence's id.
                    try {
                        // initializeWithRetry runs before the push so the event reaches an
                        // initialized client; a GamoogaException from either call is dropped and
                        // the broadcast ends quietly.
                        if (!TargetActClient.getInstance().isInitialized()) {
                            TargetActClient.getInstance().initializeWithRetry(context, false);
                            TargetActClient.getInstance().pushEvent("geofence error", params);
                        } else {
                            TargetActClient.getInstance().pushEvent("geofence error", params);
                        }
                    } catch (GamoogaException mE) {
                    }
                    return;

                }

                // Each case repeats the same initialize-then-push pattern with its own event name;
                // a failure is ignored and the loop moves on to the next geofence.
                switch (geofenceTransition) {
                    case Geofence.GEOFENCE_TRANSITION_ENTER:
                        try {
                            if (!TargetActClient.getInstance().isInitialized()) {
                                TargetActClient.getInstance().initializeWithRetry(context, false);
                                TargetActClient.getInstance().pushEvent("geofence enter", params);
                            } else {
                                TargetActClient.getInstance().pushEvent("geofence enter", params);
                            }
                        } catch (GamoogaException mE) {
                        }
                        break;
                    case Geofence.GEOFENCE_TRANSITION_DWELL:
                        try {
                            if (!TargetActClient.getInstance().isInitialized()) {
                                TargetActClient.getInstance().initializeWithRetry(context, false);
                                TargetActClient.getInstance().pushEvent("geofence dwell", params);
                            } else {
                                TargetActClient.getInstance().pushEvent("geofence dwell", params);
                            }
                        } catch (GamoogaException mE) {
                        }
                        break;
                    case Geofence.GEOFENCE_TRANSITION_EXIT:
                        try {
                            if (!TargetActClient.getInstance().isInitialized()) {
                                TargetActClient.getInstance().initializeWithRetry(context, false);
                                TargetActClient.getInstance().pushEvent("geofence exit", params);
                            } else {
                                TargetActClient.getInstance().pushEvent("geofence exit", params);
                            }
                        } catch (GamoogaException mE) {
                        }
                        break;
                    default:
                        // Any other transition value is only logged, and no event is pushed.
                        TargetActClient.logD(context, "geofence-transitions", "Geofence transition error: " + geofenceTransition);
                }
            }
        }
    }

}
