package com.nordalia.targetact.client.pushamplify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.nordalia.targetact.client.ClientProbe;
import com.nordalia.targetact.client.PushTestSupport;
import com.nordalia.targetact.client.TargetActClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBroadcastPendingResult;

import handlers.MessageReceivedHandler;
import standins.PushServer;
import standins.StandIns;
import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class PushAmplifyTest {
    /**
     * received(deviceId) lists the unique ids the server got receipts for.
     */
    private final PushServer server = StandIns.pushServer();
    private Context application;
    private NotificationManager notifications;
    private String deviceId;

    /** Keeps the pushes handed to it. */
    public static class RecordingHandler implements MessageReceivedHandler {
        /**
         * Static, because the test only names this class in the app metadata and never holds the
         * instance. The list is never cleared, and its first entry is the one read.
         */
        static final List<Bundle> received = new ArrayList<>();

        @Override
        public boolean onMessageReceived(Context context, Bundle extras) {
            received.add(extras);
            return true;
        }
    }

    @Before
    public void deviceIsRegistered() throws Exception {
        String visitorId = ClientProbe.visitorId();
        application = ClientProbe.context();
        // The client registers the device after its session starts; waiting for it keeps one device id.
        Await.until("the client's device registration", () -> StandIns.tracker().properties(visitorId).containsKey("_push_pa_devid"));
        notifications = application.getSystemService(NotificationManager.class);
        deviceId = PushAmplifyUtil.registerDevice(application);
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    private SharedPreferences pending() {
        return application.getSharedPreferences("__pushamplify", 0);
    }

    /** Delivers the alarm as the system does; the result is done once the receiver finishes the broadcast. */
    private Future<?> alarmFires() {
        PushAmplifyReceiver receiver = new PushAmplifyReceiver();
        // A hand-built pending result lets the receiver finish the broadcast asynchronously. The
        // shadow's future completes when the receiver calls finish on it.
        BroadcastReceiver.PendingResult result = new BroadcastReceiver.PendingResult(0, null, null, 0, false, false, null, 0, 0);
        receiver.setPendingResult(result);
        receiver.onReceive(application, new Intent());
        return ((ShadowBroadcastPendingResult) Shadow.extract(result)).getFuture();
    }

    private static JSONObject pulled(String uniqueId, String tag) throws Exception {
        // The pushed notification is later found by the tag given here and the run id 3.
        return new JSONObject().put("__pa_uniqid", uniqueId).put("__nordalia", 1).put("title", "Pulled " + uniqueId)
                .put("message", "From the server").put("trig_id", uniqueId).put("__run_id", "3").put("__push_tag", tag);
    }

    @Test
    public void registeringArmsTheAlarmSchedulesTheJobAndSendsTheDeviceId() {
        String visitorId = ClientProbe.visitorId();

        TargetActClient.getInstance().sendPushAmplifyDevId();

        assertNotNull(deviceId);
        Await.until("the device id property", () -> deviceId.equals(StandIns.tracker().properties(visitorId).get("_push_pa_devid")));
        assertTrue(PushAmplifyUtil.isAlarmSet(application));
        // Stays 0 if no alarm targets PushAmplifyReceiver, which makes the assertion below fail.
        long interval = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(application.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (PushAmplifyReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                interval = alarm.interval;
            }
        }
        // 30 minutes is 1,800,000 ms.
        assertEquals(30 * 60 * 1000, interval);
        JobScheduler jobs = application.getSystemService(JobScheduler.class);
        // Awaited, since the test does not assume the job is scheduled by the time the call above
        // returns.
        Await.until("the fallback job", () -> jobs.getAllPendingJobs().stream().anyMatch(job ->
                job.getService().getClassName().equals(PushAmplifyFallbackService.class.getName()) && job.isPeriodic()));
    }

    @Test
    public void theAlarmFetchesHandsOverAndMarksPushes() throws Exception {
        // Seeds a current receipt for "pa-seen", so that push counts as already received. It must
        // be neither shown nor receipted again.
        pending().edit().putStringSet("pending_markrecved", Set.of("pa-seen:pa:" + System.currentTimeMillis())).commit();
        server.queuePush(deviceId, pulled("pa-seen", "pull-seen"));
        server.queuePush(deviceId, pulled("pa-new", "pull-new"));

        Future<?> broadcast = alarmFires();

        Await.until("the receipt", () -> server.received(deviceId).contains("pa-new"));
        // Both waits are needed: the receipt can arrive before the receiver has posted everything
        // and called finish.
        Await.until("the broadcast finished", broadcast::isDone);
        assertEquals("Pulled pa-new", shadowOf(notifications).getNotification("pull-new", 3).extras.getString("android.title"));
        assertNull(shadowOf(notifications).getNotification("pull-seen", 3));
        assertFalse(server.received(deviceId).contains("pa-seen"));
    }

    @Test
    public void theFallbackJobRearmsAMissingAlarm() {
        // FLAG_NO_CREATE only looks up an existing PendingIntent with this request code and
        // intent; getBroadcast returns null when there is none.
        PendingIntent alarm = PendingIntent.getBroadcast(application, 98760, new Intent(application, PushAmplifyReceiver.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
        application.getSystemService(AlarmManager.class).cancel(alarm);
        // Both the alarm and the PendingIntent are cancelled, and the assertion below confirms the
        // precondition that no alarm is set.
        alarm.cancel();
        assertFalse(PushAmplifyUtil.isAlarmSet(application));

        // Calls the job's entry point directly, with null parameters, instead of going through
        // JobScheduler.
        Robolectric.setupService(PushAmplifyFallbackService.class).onStartJob((android.app.job.JobParameters) null);

        Await.until("the alarm", () -> PushAmplifyUtil.isAlarmSet(application));
    }

    @Test
    public void anFcmPushForThisDeviceIsShownOnce() throws Exception {
        Bundle push = PushTestSupport.push("F1", "title", "Once");
        // The device map ties this device id to message id "msg-1", which is the id the receipt is
        // sent under.
        push.putString("_gmg_device_map", new JSONObject().put(deviceId, "msg-1").toString());

        // Each delivery gets its own copy of the bundle.
        TargetActClient.getInstance().onFcmMessage(new Bundle(push));
        assertNotNull(shadowOf(notifications).getNotification("tag-F1", 7));
        // Clearing the first notification means the null check below shows that the second
        // delivery posted nothing.
        notifications.cancelAll();
        TargetActClient.getInstance().onFcmMessage(new Bundle(push));

        assertNull(shadowOf(notifications).getNotification("tag-F1", 7));
        assertTrue(server.received(deviceId).contains("msg-1"));
    }

    @Test
    public void receiptsAreKeptAWeekAndUnsentOnesAreResent() throws Exception {
        // 8 × 24 × 60 × 60 × 1000 = 691,200,000 ms. The L suffix keeps the product in long
        // arithmetic.
        long eightDaysAgo = System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000;
        pending().edit().putStringSet("pending_markrecved", Set.of("old:pa:" + eightDaysAgo, "unsent:pa:" + System.currentTimeMillis() + ":pending")).commit();

        PushAmplifyUtil.markFcmReceived(application, "fresh");

        Set<String> kept = pending().getStringSet("pending_markrecved", Set.of());
        // The result has two entries: the eight-day-old entry is dropped, the pending "unsent"
        // entry stays, and "fresh" is added without the pending suffix once the server has it.
        assertEquals(2, kept.size());
        assertTrue(kept.stream().anyMatch(entry -> entry.matches("fresh:fcm:\\d+")));
        assertTrue(kept.stream().anyMatch(entry -> entry.matches("unsent:pa:\\d+:pending")));
        assertTrue(server.received(deviceId).contains("fresh"));

        ConnectivityManager connectivity = application.getSystemService(ConnectivityManager.class);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the device look offline for this call. It is restored right
        // after, so the alarm below can reach the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        PushAmplifyUtil.markFcmReceived(application, "offline");
        shadowOf(connectivity).setActiveNetworkInfo(network);
        server.queuePush(deviceId, pulled("pa-later", "pull-later"));
        // The returned future is ignored; the Await below waits for the resent receipts instead.
        alarmFires();
        Await.until("the resent receipts", () -> server.received(deviceId).containsAll(Set.of("unsent", "offline", "pa-later")));
    }

    @Test
    public void pulledValuesKeepTheirTypes() throws Exception {
        // Registers RecordingHandler by class name in the app's metadata. The assertions expect
        // the pulled push to be handed to it.
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                .applicationInfo.metaData.putString("PUSHAMPLIFY_HANDLER", RecordingHandler.class.getName());
        server.queuePush(deviceId, new JSONObject().put("__pa_uniqid", "typed").put("count", 2).put("ratio", 1.5)
                .put("flag", true).put("big", 12345678901L).put("nested", new JSONObject().put("a", 1)));

        // Nothing is awaited after this call, so the assertions rely on the handler being called
        // before fetchPushes returns.
        PushAmplifyUtil.fetchPushes(application);

        Bundle typed = RecordingHandler.received.get(0);
        assertEquals(2, typed.getInt("count"));
        assertEquals(1.5, typed.getDouble("ratio"), 0);
        assertTrue(typed.getBoolean("flag"));
        assertEquals(12345678901L, typed.getLong("big"));
        // A nested object arrives as its JSON text.
        assertEquals("{\"a\":1}", typed.getString("nested"));
    }
}
