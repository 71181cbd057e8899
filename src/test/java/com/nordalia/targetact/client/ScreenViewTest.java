package com.nordalia.targetact.client;

import static org.junit.Assert.assertEquals;

import in.redbus.unreserved.root.RedirectionActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standins.StandIns;
import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class ScreenViewTest {

    @Test
    public void everyResumeSendsTheScreenViewed() throws Exception {
        // Events are looked up on the tracker under this visitor id.
        String visitorId = ClientProbe.visitorId();

        ActivityController<RedirectionActivity> screen = Robolectric.buildActivity(RedirectionActivity.class).setup();
        // setup already runs create, start and resume. The extra pause and resume gives a second
        // resume, so two events are expected.
        screen.pause().resume();

        // Waits for exactly two. A third event would keep the condition false until Await gives
        // up.
        Await.until("two screen views", () -> StandIns.tracker().eventNames(visitorId).stream()
                .filter("viewed_screen"::equals).count() == 2);
        JSONObject viewed = StandIns.tracker().lastEvent(visitorId, "viewed_screen");
        assertEquals("RedirectionActivity", viewed.getString("screen_name"));
        assertEquals(1, viewed.getInt("app_version"));
    }
}
