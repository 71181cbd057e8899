/*
 * Robolectric tests of TargetActClient against the StandIns tracker server. They cover session
 * start and the order of queued events, listener filtering and property sends, retrying after the
 * reach port stops answering, push token registration tied to the app version, and the cap of 25
 * tracked notification channels with eviction of the least recently updated one. The manifest
 * meta-data and version code are changed through the Robolectric package manager shadow.
 */
package com.nordalia.targetact.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessaging;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.StandIns;
import standins.TrackerServer;
import support.EventListener;
import support.GamoogaException;
import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class ClientCoreTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final TargetActClient client = TargetActClient.getInstance();
    private final TrackerServer tracker = StandIns.tracker();

    private PackageInfo packageInfo() {
        // Edits to this internal package info are seen by later package manager reads, which lets
        // tests change meta-data and the version code mid-test.
        return shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName());
    }

    @Test
    public void initializeStartsASessionThenSendsTheQueuedEventsInOrder() throws Exception {
        client.pushEvent("queued one", new JSONObject());
        client.pushEvent("queued two", new JSONObject());
        String visitorId = ClientProbe.visitorId();
        // Per the assertions, events pushed before the visitor id exists are sent after the
        // "started session" event, in push order.
        Await.until("the queued events", () -> tracker.eventNames(visitorId).contains("queued two"));

        List<String> names = tracker.eventNames(visitorId);
        // The generated visitor id is 16 characters long.
        assertEquals(16, visitorId.length());
        assertEquals(visitorId, client.getStoredVisitorId(application));
        assertEquals("started session", names.get(0));
        assertTrue(names.indexOf("queued one") < names.indexOf("queued two"));
        JSONObject session = tracker.lastEvent(visitorId, "started session");
        assertEquals("Unreserved 1.0", session.getString("browser"));
        assertEquals("Android " + Build.VERSION.RELEASE, session.getString("OS"));
        assertEquals(Build.MANUFACTURER, session.getString("device_make"));
        assertEquals(Build.MODEL, session.getString("device_model"));
        assertEquals("India", session.getString("country"));

        Bundle metaData = packageInfo().applicationInfo.metaData;
        metaData.remove("NORDALIA_COMPANY_ID");
        // With NORDALIA_COMPANY_ID removed from the meta-data, initialize throws GamoogaException.
        assertThrows(GamoogaException.class, () -> client.initialize(application));
    }

    @Test
    public void eventsAndPropertiesAreSentAndWaitOutAnOutage() throws Exception {
        String visitorId = ClientProbe.visitorId();
        List<String> heard = new ArrayList<>();
        // Each heard entry joins the event name with the properties' text. The expected
        // "{seat=12A}" is a map rendering, not JSON.
        EventListener listener = (name, properties) -> heard.add(name + properties);
        // Only "tracked" is in the listener's list, so "untracked" is sent but never heard.
        client.setEventListener(listener, List.of("tracked"));

        client.pushEvent("tracked", new JSONObject().put("seat", "12A"));
        client.pushEvent("untracked", new JSONObject());
        client.pushProperty("tier", "gold");
        Await.until("the event and property", () -> tracker.lastEvent(visitorId, "tracked") != null
                && "gold".equals(tracker.properties(visitorId).get("tier")));
        assertEquals(List.of("tracked{seat=12A}"), heard);

        int closedPort;
        // Binding port 0 takes a free port, and closing the socket leaves a port nothing listens
        // on.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        packageInfo().applicationInfo.metaData.putInt("NORDALIA_REACH_PORT", closedPort);
        client.pushEvent("while away", new JSONObject());
        Thread.sleep(500);
        // While the reach port points at the closed port, the event is held back rather than lost.
        assertFalse(tracker.eventNames(visitorId).contains("while away"));
        packageInfo().applicationInfo.metaData.putInt("NORDALIA_REACH_PORT", tracker.port());
        Await.until("the event sent after the outage", () -> tracker.eventNames(visitorId).contains("while away"));
    }

    @Test
    public void thePushTokenIsRegisteredForThisAppVersion() {
        String visitorId = ClientProbe.visitorId();
        String token = FirebaseMessaging.getInstance().getToken().getResult();

        // The property value is the version code, a colon and the token, so "1:" matches version
        // code 1.
        Await.until("the token property", () -> ("1:" + token).equals(tracker.properties(visitorId).get("_push_regid")));
        assertEquals(token, client.getStoredPushRegId());

        packageInfo().versionCode = 2;
        // After the version code moves to 2, the stored token no longer applies and reads as
        // empty.
        assertEquals("", client.getStoredPushRegId());
    }

    @Test
    public void atMostTwentyFiveChannelsAreTrackedAndTheOldestGoesFirst() throws Exception {
        ClientProbe.visitorId();
        NotificationManager manager = application.getSystemService(NotificationManager.class);
        // Creates 26 channels, 0 to 25. Just before saving the 26th, nordalia_0's time is
        // refreshed, so nordalia_1 becomes the oldest and is evicted. The 2 ms sleeps keep the
        // timestamps distinct.
        for (int i = 0; i <= 25; i++) {
            manager.createNotificationChannel(new NotificationChannel("nordalia_" + i, "c" + i, NotificationManager.IMPORTANCE_DEFAULT));
            if (i == 25) {
                client.updateNotificationChannelTime("nordalia_0");
                Thread.sleep(2);
            }
            assertTrue(client.saveNotificationChannel("nordalia_" + i, manager));
            Thread.sleep(2);
        }
        // Saving a channel that is already tracked returns false.
        assertFalse(client.saveNotificationChannel("nordalia_25", manager));

        assertEquals(25, client.getChannelMap().size());
        assertFalse(client.hasChannel("nordalia_1"));
        // Eviction also deletes the channel from the NotificationManager.
        assertTrue(manager.getNotificationChannel("nordalia_1") == null);
        assertTrue(client.hasChannel("nordalia_0"));
        assertTrue(client.hasChannel("nordalia_25"));

        Thread.sleep(2);
        // Refreshing nordalia_2 makes nordalia_3 the oldest, so saving a 26th channel evicts
        // nordalia_3 instead.
        client.updateNotificationChannelTime("nordalia_2");
        client.saveNotificationChannel("nordalia_26", manager);
        assertTrue(client.hasChannel("nordalia_2"));
        assertFalse(client.hasChannel("nordalia_3"));
    }
}
