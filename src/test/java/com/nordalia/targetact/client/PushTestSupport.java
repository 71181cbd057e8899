/*
 * Test helpers for push notifications under Robolectric. A MockWebServer on a free local port
 * serves image files from the test resources under "/push/". push builds the extras bundle of a
 * push, and posted, render and tapBroadcast read back what the client put on screen. The
 * constructor starts the server, so URLs from image only resolve once an instance exists. posted
 * looks a notification up by "tag-" plus trigger id and id 7, the same tag and run id that push
 * writes into every bundle.
 */
package com.nordalia.targetact.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.robolectric.RuntimeEnvironment;

/**
 * Serves the push images from 127.0.0.1 and reads what the notification manager shows.
 */
public final class PushTestSupport {
    /**
     * Robolectric's application context, shared by the system-service lookup below and by render.
     */
    final Application application = RuntimeEnvironment.getApplication();
    final NotificationManager notifications = application.getSystemService(NotificationManager.class);
    final MockWebServer images = new MockWebServer();

    PushTestSupport() throws IOException {
        images.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only the last path segment names the resource, so a request for "/x/big.png" is
                // served from "/push/big.png".
                String name = request.getPath().substring(request.getPath().lastIndexOf('/') + 1);
                try (InputStream in = PushTestSupport.class.getResourceAsStream("/push/" + name)) {
                    // A missing resource answers 404. A found one is read whole into the response
                    // body.
                    return in == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(new Buffer().readFrom(in));
                } catch (IOException e) {
                    // A read failure answers 500.
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        // Binds a free port; image reads it through getPort, so URLs are only valid after this
        // call.
        images.start();
    }

    String image(String name) {
        return "http://127.0.0.1:" + images.getPort() + "/" + name;
    }

    /** A push as the tracker sends it, with its trigger id, run id 7 and tag "tag-" + trigger id. */
    public static Bundle push(String trigId, String... keysAndValues) {
        // Every value is a string. The fixed extras come first, so a matching key in keysAndValues
        // replaces one of them.
        Bundle bundle = new Bundle();
        bundle.putString("__nordalia", "true");
        bundle.putString("trig_id", trigId);
        bundle.putString("__run_id", "7");
        bundle.putString("__push_tag", "tag-" + trigId);
        bundle.putString("__trace_id", "trace-" + trigId);
        bundle.putString("activity", "in.redbus.unreserved.root.RedirectionActivity");
        bundle.putString("typeofaction", "0");
        // Arguments are read as key and value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return bundle;
    }

    Notification posted(String trigId) {
        // Returns null when nothing was posted under that tag and id.
        return shadowOf(notifications).getNotification("tag-" + trigId, 7);
    }

    View render(RemoteViews views) {
        // Each call inflates a fresh copy of the views into a new FrameLayout parent.
        return views.apply(application, new FrameLayout(application));
    }

    /** Taps a view of the rendered layout and returns the broadcast that the tap sends. */
    Intent tapBroadcast(RemoteViews views, int viewId) {
        // The click runs on a freshly rendered copy, so state from earlier renders does not carry
        // over.
        render(views).findViewById(viewId).performClick();
        List<Intent> sent = shadowOf(application).getBroadcastIntents();
        // Takes the newest recorded broadcast. If the click sent none, this is an older broadcast,
        // or an IndexOutOfBoundsException when the list is empty.
        return sent.get(sent.size() - 1);
    }
}
