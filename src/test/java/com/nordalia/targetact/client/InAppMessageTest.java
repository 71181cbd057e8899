/*
 * Queues in-app message triggers on the tracker for the running visitor and checks that the client
 * shows each type as a dialog over the top activity. It also checks the view, click, close and
 * error events and that custom actions reach the listener. show() builds a message with default
 * colours and an action that opens a URL, applies name/value overrides, and wraps it in a
 * show_mobile_notif action. awaitDialog compares dialogs by reference, so each step picks up only
 * a dialog newer than the last one.
 */
package com.nordalia.targetact.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import in.redbus.unreserved.R;
import in.redbus.unreserved.root.RedirectionActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standins.StandIns;
import standins.TrackerServer;
import support.CustomActionListener;
import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InAppMessageTest {
    private final TrackerServer tracker = StandIns.tracker();
    private String visitorId;

    /**
     * The payload has trigger id "t", an action list "a" holding one action, and an empty "d"
     * object.
     */
    private void trigger(String trigId, JSONObject action) throws Exception {
        tracker.queueTrigger(visitorId, new JSONObject().put("t", trigId).put("a", new JSONArray().put(action)).put("d", new JSONObject()));
    }

    /**
     * fields holds name/value pairs, so it must have even length. For example ("nst","1") sets nst
     * to "1", and ("typeofact","0") overrides the default "1". In org.json, putting a null value
     * removes the key.
     */
    private void show(String trigId, String... fields) throws Exception {
        JSONObject message = new JSONObject().put("tc", "#212121").put("cc", "#424242").put("bc", "#FFFFFF").put("bgc", "#FFFFFF")
                .put("typeofact", "1").put("aact", "https://short.example/offer");
        for (int i = 0; i < fields.length; i += 2) {
            message.put(fields[i], fields[i + 1]);
        }
        trigger(trigId, new JSONObject().put("r", "show_mobile_notif")
                .put("args", new JSONObject().put("mnid", "m-" + trigId).put("mobile_notif", message)));
    }

    private void awaitEvent(String name) {
        Await.until(name, () -> tracker.eventNames(visitorId).contains(name));
    }

    /**
     * Waits until the newest dialog is a different object from previous and is showing. With null,
     * any showing dialog counts.
     */
    private Dialog awaitDialog(Dialog previous) {
        Await.until("a new dialog", () -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void triggersFromThePollShowOnTheTopActivity() throws Exception {
        visitorId = ClientProbe.visitorId();
        PushTestSupport images = new PushTestSupport();
        List<String> customActions = new ArrayList<>();
        CustomActionListener listener = ClientProbe.recording(customActions);
        TargetActClient.getInstance().setCustomActionListener(listener);
        RedirectionActivity activity = Robolectric.buildActivity(RedirectionActivity.class).setup().get();

        // Both triggers come in one /pm/ answer: the tracker answers no poll while its lock is held.
        synchronized (tracker) {
            show("T0", "nst", "0", "ttl", "A seat for you", "ctext", "Book before noon", "cta", "Book", "ctabgc", "#1E88E5");
            show("T2", "nst", "2", "ttl", "Strip", "ctext", "On top", "iurl", images.image("photo.png"));
        }
        // The dialog found is T0's modal, shown by its title, even though T2's view is also
        // reported.
        Dialog modal = awaitDialog(null);
        awaitEvent("^mobile notif view - T2");
        assertEquals("A seat for you", ((TextView) modal.findViewById(R.id.modal_title)).getText().toString());
        awaitEvent("^mobile notif view - T0");
        // Because typeofact is "1", clicking reports a click and starts the aact URL from the
        // activity.
        modal.findViewById(R.id.action_button).performClick();
        awaitEvent("^mobile notif click - T0");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://short.example/offer", opened.getDataString());

        // Type "1" with an image shows the full-image dialog, and its close button reports a close
        // event.
        show("T1", "nst", "1", "iurl", images.image("photo.png"));
        Dialog image = awaitDialog(modal);
        assertEquals(View.VISIBLE, image.findViewById(R.id.full_image).getVisibility());
        image.findViewById(R.id.image_close_button).performClick();
        awaitEvent("^mobile notif close - T1");

        // Type "4", with typeofact "0" and HTML in "code", shows a dialog with a visible web view.
        show("T4", "nst", "4", "typeofact", "0", "code", "<html><body>Hello</body></html>");
        Dialog web = awaitDialog(image);
        assertEquals(View.VISIBLE, web.findViewById(R.id.web_view).getVisibility());

        // An image that cannot be fetched is reported as a launching error, while one that fetches
        // but cannot be shown is reported as a view error.
        show("T5", "nst", "1", "iurl", images.image("missing.png"));
        awaitEvent("^mobile notif launching error - T5");
        show("T6", "nst", "1", "iurl", images.image("garbage.bin"));
        awaitEvent("^mobile notif view error - T6");
        // Payloads short of a field are reported and show nothing.
        show("T8", "nst", "0", "ttl", "No button", "ctext", "Missing cta", "ctabgc", "#1E88E5");
        awaitEvent("^mobile notif view error - T8");
        // The null value removes "aact", so this image message has no action.
        show("T9", "nst", "1", "iurl", images.image("photo.png"), "aact", null);
        awaitEvent("^mobile notif view error - T9");
        show("T10", "nst", "3", "ctext", "No title", "iurl", images.image("photo.png"));
        awaitEvent("^mobile notif view error - T10");
        // None of the failed messages replaced the web dialog as the newest dialog.
        assertEquals(web, ShadowDialog.getLatestDialog());

        // Custom-action args reach the listener as their JSON string.
        trigger("T7", new JSONObject().put("r", "custom_action").put("args", new JSONObject().put("deal", "10")));
        Await.until("the custom action", () -> customActions.contains("{\"deal\":\"10\"}"));
        assertTrue(tracker.eventNames(visitorId).contains("^mobile notif view - T1"));
    }
}
