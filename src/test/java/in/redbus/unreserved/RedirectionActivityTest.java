/*
 * Checks under Robolectric that the app boots as UnreservedApp, with the network manager holding
 * that same Application. It also checks that RedirectionActivity shows its download button and
 * intro image and logs a banner-load event, to FirebaseAnalytics and, once the tracker is
 * configured, to the tracker for this visitor. Finally it checks that the button logs a download
 * event and opens a view intent in a new task.
 */
package in.redbus.unreserved;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import app.analytics.AnalyticsConfig;
import app.analytics.AnalyticsProvider;
import app.analytics.AnalyticsSource;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nordalia.targetact.client.ClientProbe;

import in.redbus.networkmodule.NetworkManagerImpl;
import in.redbus.unreserved.root.RedirectionActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.StandIns;
import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class RedirectionActivityTest {

    /**
     * Finds the newest event named banner by taking its last index in getEventNames and reading
     * the Bundle at that same index of getEventParams, since the two lists run in parallel. With
     * no banner event yet, lastIndexOf gives -1 and get throws IndexOutOfBoundsException.
     */
    private static Bundle lastBannerEvent() {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
        return analytics.getEventParams().get(analytics.getEventNames().lastIndexOf("banner"));
    }

    @Test
    public void appStartsShowsItsScreenAndLogsTheBannerLoad() {
        Application application = RuntimeEnvironment.getApplication();
        assertTrue(application instanceof UnreservedApp);
        // assertSame requires the manager to hold the very Application object Robolectric created,
        // not merely an equal one.
        assertSame(application, NetworkManagerImpl.getInstance().getApplication());

        RedirectionActivity activity = Robolectric.buildActivity(RedirectionActivity.class).setup().get();

        assertEquals("Download", ((Button) activity.findViewById(R.id.button2)).getText().toString());
        assertNotNull(activity.findViewById(R.id.introImage));
        // Each call re-reads the newest banner event, so both assertions see the load logged
        // during setup().
        assertEquals("banner load", lastBannerEvent().getString("action"));
        assertEquals("rb app banner", lastBannerEvent().getString("label"));

        // The visitor id is read before the second launch so that the wait below can look up this
        // visitor's events at the tracker.
        String visitorId = ClientProbe.visitorId();
        List<AnalyticsSource> sources = new ArrayList<>(List.of(AnalyticsSource.GOOGLE_ANALYTICS, AnalyticsSource.NORDALIA_ANALYTICS));
        // The tracker gets its config before the second launch, so the banner load logged by that
        // launch is the one expected to reach it. The first launch above ran before this config
        // was set.
        AnalyticsProvider.Companion.getTracker().setConfig(new AnalyticsConfig(false, true, sources, false));
        Robolectric.buildActivity(RedirectionActivity.class).setup();
        // Polls, idling the main looper each round, until the tracker's newest banner event for
        // this visitor has action banner load. It fails once Await's 20-second limit passes.
        Await.until("the banner event at the tracker", () -> {
            JSONObject banner = StandIns.tracker().lastEvent(visitorId, "banner");
            return banner != null && "banner load".equals(banner.optString("action"));
        });
    }

    @Test
    public void buttonLogsTheDownloadThenOpensTheLinkInANewTask() {
        RedirectionActivity activity = Robolectric.buildActivity(RedirectionActivity.class).setup().get();

        activity.findViewById(R.id.button2).performClick();

        // Gives the intent the click passed to startActivity, or null if none was started, in
        // which case the next line throws.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://short.example/app", opened.getDataString());
        // Only the new-task bit is tested, so other flags on the intent don't fail the check.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("Download rb", lastBannerEvent().getString("action"));
        assertEquals("rb redirect", lastBannerEvent().getString("label"));
    }
}
