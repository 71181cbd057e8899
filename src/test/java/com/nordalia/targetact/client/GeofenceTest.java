/*
 * Checks that geofence transitions delivered to GeofenceBroadcastReceiver become "geofence
 * enter/dwell/exit" events carrying the fence id. It also checks that the client's permission
 * callback registers its geofences and stores a geofence version when fine location is granted,
 * and reports an error event when it is denied. Both tests use the visitor that ClientProbe waits
 * for.
 */
package com.nordalia.targetact.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.StandIns;
import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final TargetActClient client = TargetActClient.getInstance();
    private String visitorId;

    @Before
    public void clientRuns() {
        visitorId = ClientProbe.visitorId();
    }

    /**
     * Returns the event's geo_id field, or "" when the field is absent.
     */
    private String awaitFenceEvent(String name) {
        Await.until(name, () -> StandIns.tracker().lastEvent(visitorId, name) != null);
        return StandIns.tracker().lastEvent(visitorId, name).optString("geo_id");
    }

    @Test
    public void transitionsBecomeGeofenceEvents() {
        // In Play Services ENTER is 1, EXIT is 2 and DWELL is 4, so the ids built below are
        // "stop-1", "stop-4" and "stop-2".
        int[] transitions = {Geofence.GEOFENCE_TRANSITION_ENTER, Geofence.GEOFENCE_TRANSITION_DWELL, Geofence.GEOFENCE_TRANSITION_EXIT};
        for (int transition : transitions) {
            // Each intent carries a single transition code and a one-element array of fence ids.
            new GeofenceBroadcastReceiver().onReceive(application, new Intent()
                    .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                    .putExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, new String[]{"stop-" + transition}));
        }

        assertEquals("stop-1", awaitFenceEvent("geofence enter"));
        assertEquals("stop-4", awaitFenceEvent("geofence dwell"));
        assertEquals("stop-2", awaitFenceEvent("geofence exit"));
    }

    @Test
    public void aGrantRegistersTheGeofencesAndADenialIsReported() throws Exception {
        // The geofences are registered with the client's own context, so the lookup below has to
        // use that same context.
        Context clientContext = ClientProbe.context();
        // A single geofence whose request id is "depot", in a mutable list.
        client.geofences = new ArrayList<>(List.of(() -> "depot"));
        // Grants the permission in the runtime as well, so a permission check made during
        // registration passes.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        client.onRequestPermissionsResult(TargetActClient.permissionRequestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});

        // Built with the same receiver, request code 0 and flags the lookup needs to match the
        // registered pending intent.
        PendingIntent transitions = PendingIntent.getBroadcast(clientContext, 0, new Intent(clientContext, GeofenceBroadcastReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        assertEquals("depot", LocationServices.getGeofencingClient(clientContext).getRegisteredGeofences(transitions).get(0).getRequestId());
        assertTrue(clientContext.getSharedPreferences("__nordalia", 0).contains("geofence_version"));

        client.onRequestPermissionsResult(TargetActClient.permissionRequestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        // Checks the error text as well as the event, because any earlier "geofence error" for
        // this visitor would already satisfy a presence check.
        Await.until("the geofence error", () -> StandIns.tracker().lastEvent(visitorId, "geofence error") != null
                && "Location permission denied".equals(StandIns.tracker().lastEvent(visitorId, "geofence error").optString("error")));
    }
}
