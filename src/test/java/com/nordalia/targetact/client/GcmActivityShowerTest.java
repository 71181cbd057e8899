/*
 * Drives GcmActivityShower with intents shaped like notification taps, then checks which activity
 * or link it starts, the extras it passes on, the clipboard and notification it touches, and the
 * events it reports for the visitor. Each test first waits for the client's visitor, because
 * events are looked up under that id.
 */
package com.nordalia.targetact.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;

import in.redbus.unreserved.root.RedirectionActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.StandIns;
import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class GcmActivityShowerTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private String visitorId;

    @Before
    public void clientRuns() {
        visitorId = ClientProbe.visitorId();
    }

    /**
     * For trigId "O1" this gives trace "trace-O1" and push tag "tag-O1". Every tap also carries
     * run id "7", kvs {"seat":"12A"} and a push body whose device is "android_fcm".
     */
    private Intent tap(String trigId, String activity, String typeOfAction) {
        Bundle body = new Bundle();
        body.putString("device", "android_fcm");
        return new Intent(application, GcmActivityShower.class)
                .putExtra("trig_id", trigId).putExtra("__run_id", "7").putExtra("__trace_id", "trace-" + trigId)
                .putExtra("__push_tag", "tag-" + trigId).putExtra("activity", activity).putExtra("typeofaction", typeOfAction)
                .putExtra("kvs", "{\"seat\":\"12A\"}").putExtra("__push_body", body);
    }

    /**
     * The shower must call finish during create. The result is the next activity it started, or
     * null if it started none.
     */
    private Intent open(Intent tap) {
        GcmActivityShower shower = Robolectric.buildActivity(GcmActivityShower.class, tap).create().get();
        assertTrue(shower.isFinishing());
        return shadowOf(shower).getNextStartedActivity();
    }

    /**
     * Polls until the tracker holds the named event for this visitor, then returns that event.
     */
    private JSONObject awaitEvent(String name) {
        Await.until(name, () -> StandIns.tracker().lastEvent(visitorId, name) != null);
        return StandIns.tracker().lastEvent(visitorId, name);
    }

    @Test
    public void aTapOpensTheActivityWithItsExtrasAndReportsTheOpen() throws Exception {
        NotificationManager notifications = application.getSystemService(NotificationManager.class);
        // Posted under tag "tag-O1" and id 7, and the assertion after the tap expects it to be
        // gone.
        notifications.notify("tag-O1", 7, new Notification.Builder(application, "id_alert").setSmallIcon(android.R.drawable.ic_dialog_info).build());

        Intent opened = open(tap("O1", RedirectionActivity.class.getName(), "0").putExtra("couponCodeData", "SAVE10"));

        assertNull(shadowOf(notifications).getNotification("tag-O1", 7));
        assertEquals("SAVE10", application.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(RedirectionActivity.class.getName(), opened.getComponent().getClassName());
        // The "seat" entry from the kvs JSON comes through as a plain string extra.
        assertEquals("12A", opened.getStringExtra("seat"));
        assertTrue(opened.getBooleanExtra("__nordalia", false));
        // The event name ends in the trig id, and trace_id, run_id and device come from the tap's
        // extras and push body.
        JSONObject event = awaitEvent("^push open - O1");
        assertEquals("trace-O1", event.getString("trace_id"));
        assertEquals("7", event.getString("run_id"));
        assertEquals("android_fcm", event.getString("device"));
    }

    @Test
    public void deepLinksAndCarouselItemsOpenTheirTargets() throws Exception {
        // With typeofaction "1" the activity value is opened as a link, with "?__nordalia=true"
        // appended.
        Intent link = open(tap("O2", "https://short.example/deal", "1"));
        assertEquals("https://short.example/deal?__nordalia=true", link.getDataString());

        // Three items: index 0 names an activity, index 1 is a link with its own kvs, and index 2
        // names only an activity, with no typeofaction.
        JSONArray items = new JSONArray()
                .put(new JSONObject().put("typeofaction", "0").put("activity", RedirectionActivity.class.getName()))
                .put(new JSONObject().put("typeofaction", "1").put("deeplink", "https://short.example/goa").put("kvs", "{\"city\":\"Goa\"}"))
                .put(new JSONObject().put("activity", RedirectionActivity.class.getName()));
        // selectedImage "1" chooses item 1, so its link and its city=Goa kvs win over the tap's
        // own activity.
        Intent item = open(tap("O3", RedirectionActivity.class.getName(), "0")
                .putExtra("carouselInfo", new JSONObject().put("data", items).toString()).putExtra("selectedImage", "1"));
        assertEquals("https://short.example/goa?__nordalia=true", item.getDataString());
        assertEquals("Goa", item.getStringExtra("city"));
        // Item 2 has no typeofaction. The tap's own target is a URL, yet the activity named by the
        // item is the one started.
        Intent plain = open(tap("O5", "https://short.example/deal", "0")
                .putExtra("carouselInfo", new JSONObject().put("data", items).toString()).putExtra("selectedImage", "2"));
        assertEquals(RedirectionActivity.class.getName(), plain.getComponent().getClassName());
    }

    @Test
    public void anUnknownActivityIsReported() throws Exception {
        // For a class that cannot be found, nothing is started and a ClassNotFound error is
        // reported under "^push open error - O4".
        assertNull(open(tap("O4", "com.example.Missing", "0")));

        assertEquals("ClassNotFound", awaitEvent("^push open error - O4").getString("error"));
    }
}
