/*
 * Robolectric tests of the shared analytics tracker. Each test sets which sources receive events,
 * then logs events, data points or user properties. It checks up to three places: the
 * AnalyticsDispatcher log lines, the event names, params and user properties recorded by
 * FirebaseAnalytics, and the StandIns tracker server, which is looked up by this client's visitor
 * id. The last two tests check the default AnalyticsConfig and EventDataStore.fillBundle directly.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nordalia.targetact.client.ClientProbe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standins.StandIns;
import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {
    private final AnalyticsTracker tracker = AnalyticsProvider.Companion.getTracker();
    private FirebaseAnalytics analytics;
    private String visitorId;

    @Before
    public void clientRuns() {
        analytics = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
        // The visitor id selects this client's events and properties at the StandIns tracker
        // server.
        visitorId = ClientProbe.visitorId();
    }

    private void useSources(AnalyticsSource... sources) {
        // List.of is immutable, so the sources are copied into a mutable ArrayList before being
        // handed to the config.
        tracker.setConfig(new AnalyticsConfig(false, true, new ArrayList<>(List.of(sources)), true));
    }

    private List<String> dispatched() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AnalyticsDispatcher")) {
            // Dispatcher messages read "SOURCE -> event : ...", so cutting at " : " keeps "SOURCE
            // -> event". A message without " : " makes indexOf return -1, and substring then
            // throws.
            lines.add(item.msg.substring(0, item.msg.indexOf(" : ")));
        }
        return lines;
    }

    private Bundle googleParams(String eventName) {
        // Event names and params are parallel lists, so lastIndexOf picks the params of the latest
        // event with that name. An unlogged name gives -1, and get throws.
        return analytics.getEventParams().get(analytics.getEventNames().lastIndexOf(eventName));
    }

    @Test
    public void eventsGoToEveryDefaultSourceInOrder() {
        useSources(AnalyticsSource.NORDALIA_ANALYTICS, AnalyticsSource.GOOGLE_ANALYTICS);

        tracker.logEvent("search", new Bundle());

        // The dispatch order follows the order of the configured sources.
        assertEquals(List.of("NORDALIA_ANALYTICS -> search", "GOOGLE_ANALYTICS -> search"), dispatched());
        assertTrue(analytics.getEventNames().contains("search"));
        // The server receives the event asynchronously, so the test polls instead of asserting at
        // once.
        Await.until("the search event at the tracker", () -> StandIns.tracker().eventNames(visitorId).contains("search"));
    }

    @Test
    public void aNewConfigChangesTheSourcesOfTheNextEvent() {
        useSources(AnalyticsSource.GOOGLE_ANALYTICS);
        tracker.logEvent("first", new Bundle());
        useSources(AnalyticsSource.NORDALIA_ANALYTICS);
        tracker.logEvent("second", new Bundle());

        assertEquals(List.of("GOOGLE_ANALYTICS -> first", "NORDALIA_ANALYTICS -> second"), dispatched());
        // The second config drops Google, so the second event never reaches FirebaseAnalytics.
        assertFalse(analytics.getEventNames().contains("second"));
    }

    @Test
    public void dataPointsMergePerSourceAndReachThatSourcesEvents() {
        useSources(AnalyticsSource.GOOGLE_ANALYTICS, AnalyticsSource.NORDALIA_ANALYTICS);
        tracker.addDataPoints(AnalyticsSource.GOOGLE_ANALYTICS, Map.of("city", "Pune"));
        // The second call merges with the first rather than replacing it, so city is still
        // present. The Integer 2 arrives as the string "2".
        tracker.addDataPoints(AnalyticsSource.GOOGLE_ANALYTICS, Map.of("seats", 2));

        tracker.logEvent("book", new Bundle());

        assertEquals("Pune", googleParams("book").getString("city"));
        assertEquals("2", googleParams("book").getString("seats"));
        Await.until("the book event at the tracker", () -> StandIns.tracker().lastEvent(visitorId, "book") != null);
        // The data points were added for Google only, so the event sent to the tracker server has
        // no city.
        assertFalse(StandIns.tracker().lastEvent(visitorId, "book").has("city"));
    }

    @Test
    public void userPropertiesReachTheChosenSource() {
        tracker.setUserProperty(AnalyticsSource.GOOGLE_ANALYTICS, "tier", "gold");
        tracker.setUserProperty(AnalyticsSource.NORDALIA_ANALYTICS, "plan", "silver");

        assertEquals("gold", analytics.getUserProperties().get("tier"));
        // A property set for NORDALIA_ANALYTICS does not reach FirebaseAnalytics.
        assertFalse(analytics.getUserProperties().containsKey("plan"));
        Await.until("the plan property at the tracker", () -> "silver".equals(StandIns.tracker().properties(visitorId).get("plan")));
    }

    @Test
    public void theDefaultConfigKeepsAnalyticsOnForTheCloudSourceOnly() {
        AnalyticsConfig defaults = new AnalyticsConfig();

        assertFalse(defaults.getDebug());
        assertTrue(defaults.getAnalyticsEnabled());
        assertEquals(List.of(AnalyticsSource.GOOGLE_ANALYTICS), defaults.getDefaultAnalyticsSources());
        assertFalse(defaults.getLogEnabled());
    }

    @Test
    public void fillBundleWritesTextOverwritesAndKeepsNulls() {
        Map<String, Object> points = new HashMap<>();
        points.put("count", 3);
        points.put("missing", null);
        points.put("route", "old");
        // The points are planted straight into the store's per-source map, bypassing
        // addDataPoints.
        EventDataStore.INSTANCE.getEventData().put(AnalyticsSource.NORDALIA_ANALYTICS, points);
        Bundle bundle = new Bundle();
        bundle.putString("route", "given");
        bundle.putString("kept", "yes");

        EventDataStore.INSTANCE.fillBundle(AnalyticsSource.NORDALIA_ANALYTICS, bundle);

        assertEquals("3", bundle.getString("count"));
        assertTrue(bundle.containsKey("missing"));
        assertNull(bundle.getString("missing"));
        // Per these assertions, a data point overwrites an existing bundle key ("given" becomes
        // "old"). A null point stays as a present key holding null, numbers become text, and keys
        // the points lack are left untouched.
        assertEquals("old", bundle.getString("route"));
        assertEquals("yes", bundle.getString("kept"));
    }
}
