/*
 * Feeds push bundles to PushNotificationHandler and inspects what gets posted: gif, default,
 * custom, banner, slider and carousel templates, plus channel choice, visitor matching, and the
 * receipt and error events sent to the tracker. PushTestSupport posts and renders the RemoteViews
 * and pulls out the broadcast behind a view. Those broadcasts go to RichPushActionReceiver to play
 * animations or move between slides, after which the reposted notification is rendered again.
 * Native graphics mode lets the images actually decode.
 */
package com.nordalia.targetact.client;

import static com.nordalia.targetact.client.PushTestSupport.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import in.redbus.unreserved.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standins.StandIns;
import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushNotificationTest {
    /**
     * Two buttons: "Book" opens RedirectionActivity (type "0"), and "Later" opens a link (type
     * "1").
     */
    private static final String BUTTONS = "[{\"activity\":\"in.redbus.unreserved.root.RedirectionActivity\",\"type\":\"0\",\"title\":\"Book\"},"
            + "{\"activity\":\"https://short.example/later\",\"type\":\"1\",\"title\":\"Later\"}]";
    private PushTestSupport support;
    private String visitorId;

    @Before
    public void clientRuns() throws Exception {
        support = new PushTestSupport();
        visitorId = ClientProbe.visitorId();
    }

    /**
     * Uses a new handler for each push, all built on the same application.
     */
    private void handle(Bundle push) {
        new PushNotificationHandler(support.application).handlePush(push);
    }

    /**
     * Polls until the tracker holds the named event for this visitor, then returns that event.
     */
    private JSONObject awaitEvent(String name) {
        Await.until(name, () -> StandIns.tracker().lastEvent(visitorId, name) != null);
        return StandIns.tracker().lastEvent(visitorId, name);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void gifPushPlaysOnTapAndStopsWhenOpened() throws Exception {
        handle(push("G1", "type", "image", "image_type", "gif", "bigimg", support.image("anim.gif"),
                "title", "Watch", "text", "It moves"));

        Notification still = support.posted("G1");
        View shown = support.render(still.bigContentView);
        // Before playback the gif shows a visible play icon over a loaded first frame.
        assertEquals(View.VISIBLE, shown.findViewById(R.id.gifPlayIcon).getVisibility());
        assertNotNull(((ImageView) shown.findViewById(R.id.gifImage)).getDrawable());
        assertEquals("It moves", text(shown, R.id.message));
        // The broadcast behind the gif image carries the push's target activity.
        Intent play = support.tapBroadcast(still.bigContentView, R.id.gifImage);
        assertEquals("in.redbus.unreserved.root.RedirectionActivity", play.getStringExtra("activity"));

        // Delivering that broadcast starts playback, which shows up as the play icon turning
        // INVISIBLE in the reposted notification.
        new RichPushActionReceiver().onReceive(support.application, play);
        Await.until("the animation", () -> support.posted("G1") != null
                && support.render(support.posted("G1").bigContentView).findViewById(R.id.gifPlayIcon).getVisibility() == View.INVISIBLE);
        // Opening the push with play_gif "1" through GcmActivityShower is expected to remove the
        // G1 notification.
        Robolectric.buildActivity(GcmActivityShower.class, new Intent(support.application, GcmActivityShower.class)
                .putExtras(push("G1", "play_gif", "1"))).create();

        Await.until("the notification closed", () -> support.posted("G1") == null);
    }

    @Test
    public void defaultPushShowsTitleTextPictureAndButtonsOnItsChannel() throws Exception {
        // D1 has every field, D2 has no picture, and D3 is silent.
        handle(push("D1", "title", "Sale", "message", "Half price", "bigimg", support.image("photo.png"), "action_buttons", BUTTONS));
        handle(push("D2", "title", "Plain", "message", "No picture"));
        handle(push("D3", "title", "Quiet", "is_silent", "true"));

        Notification shown = support.posted("D1");
        assertEquals("Sale", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(shown.extras.get(Notification.EXTRA_PICTURE));
        assertEquals(2, shown.actions.length);
        assertEquals("Later", shown.actions[1].title.toString());
        assertEquals("id_alert", shown.getChannelId());
        // Importance 3 is NotificationManager.IMPORTANCE_DEFAULT.
        assertEquals(3, support.notifications.getNotificationChannel("id_alert").getImportance());
        // Without a picture, the message is shown as big text.
        assertEquals("No picture", support.posted("D2").extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("trace-D1", awaitEvent("^push recved - D1").getString("trace_id"));
        // A silent push is still reported, with __is_silent true, but nothing is posted for it.
        assertTrue(awaitEvent("^push recved - D3").getBoolean("__is_silent"));
        assertNull(support.posted("D3"));
    }

    @Test
    public void customPushFillsBothLayouts() {
        // The colours without a hash become opaque: "#112233" is read as 0xFF112233.
        // custom_si_color is given with no "#".
        handle(push("C1", "isCustom", "true", "title", "Sale", "message", "Half price", "bigimg", support.image("photo.png"),
                "textColor", "#112233", "msgColor", "#445566", "stripBgColor", "#FFEEDD", "custom_si_color", "ff5722",
                "action_buttons", BUTTONS));

        Notification shown = support.posted("C1");
        View small = support.render(shown.contentView);
        View big = support.render(shown.bigContentView);
        assertEquals("Sale", text(small, R.id.customTitle));
        assertEquals("Half price", text(big, R.id.customMessage));
        assertEquals(0xFF112233, ((TextView) big.findViewById(R.id.customTitle)).getCurrentTextColor());
        assertEquals(0xFF445566, ((TextView) small.findViewById(R.id.customMessage)).getCurrentTextColor());
        assertEquals("Book", text(big, R.id.actionButton1));
        // With two buttons, the second slot is visible and the third stays INVISIBLE.
        assertEquals(View.VISIBLE, big.findViewById(R.id.actionButton2).getVisibility());
        assertEquals(View.INVISIBLE, big.findViewById(R.id.actionButton3).getVisibility());
        assertEquals(View.VISIBLE, big.findViewById(R.id.bigImage).getVisibility());

        Bundle plain = push("C2", "title", "Plain");
        // An int 0 under isCustom gives the standard layout, whose title is in EXTRA_TITLE.
        plain.putInt("isCustom", 0);
        handle(plain);
        assertEquals("Plain", support.posted("C2").extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void bannersShowTheImageAndAnAnimatedOneStopsWhenDeleted() {
        handle(push("B1", "type", "image", "image_type", "banner", "bigimg", support.image("photo.png"), "action_buttons", BUTTONS));
        View banner = support.render(support.posted("B1").bigContentView);
        assertNotNull(((ImageView) banner.findViewById(R.id.bannerImage)).getDrawable());
        // A banner with buttons puts the second button's title in twoButtonsSecond.
        assertEquals("Later", text(banner, R.id.twoButtonsSecond));

        handle(push("B2", "type", "image", "image_type", "animated_banner", "bigimg", support.image("anim.gif")));
        // The delete intent targets RichPushActionReceiver. Delivering it by hand stops the
        // animation, and the notification disappears.
        Intent delete = org.robolectric.Shadows.shadowOf(support.posted("B2").deleteIntent).getSavedIntent();
        assertEquals(RichPushActionReceiver.class.getName(), delete.getComponent().getClassName());
        new RichPushActionReceiver().onReceive(support.application, delete);

        Await.until("the animation stopped", () -> support.posted("B2") == null);
    }

    /**
     * Builds carouselInfo with one item per URL, titled Goa, Pune and Ooty by position and
     * subtitled "stop i". More than three URLs would overrun titles.
     */
    private static String carousel(String... urls) throws Exception {
        org.json.JSONArray data = new org.json.JSONArray();
        String[] titles = {"Goa", "Pune", "Ooty"};
        for (int i = 0; i < urls.length; i++) {
            data.put(new JSONObject().put("url", urls[i]).put("title", titles[i]).put("subtitle", "stop " + i));
        }
        return new JSONObject().put("activity", "in.redbus.unreserved.root.RedirectionActivity").put("typeofaction", "0")
                .put("icon", "").put("sicon", "").put("title", "Trips").put("msg", "Pick one").put("data", data).toString();
    }

    @Test
    public void sliderAndCarouselMoveOnArrowTaps() throws Exception {
        // The middle image cannot be fetched, yet the slider is still posted and an IOException
        // receipt error is reported.
        String info = carousel(support.image("photo.png"), support.image("missing.png"), support.image("photo.png"));
        handle(push("S1", "carousel_type", "slider", "carouselInfo", info));

        View slider = support.render(support.posted("S1").bigContentView);
        assertEquals("Goa", text(slider, R.id.sliderTitle));
        assertEquals("Pune", text(slider, R.id.sliderNextTitle));
        // The next slot still has a drawable even though its image failed to load.
        assertNotNull(((ImageView) slider.findViewById(R.id.sliderNextImage)).getDrawable());
        assertEquals("IOException", awaitEvent("^push recved error - S1").getString("error"));
        // Tapping next reposts the slider with item 1, "Pune", as its title.
        new RichPushActionReceiver().onReceive(support.application, support.tapBroadcast(support.posted("S1").bigContentView, R.id.nextButton));
        Await.until("the next slide", () -> "Pune".equals(text(support.render(support.posted("S1").bigContentView), R.id.sliderTitle)));
        // A slider whose second image cannot be decoded is still posted.
        handle(push("S2", "carousel_type", "slider", "carouselInfo", carousel(support.image("photo.png"), support.image("garbage.bin"))));
        assertNotNull(support.posted("S2"));

        handle(push("K1", "carousel_type", "carousel", "carouselInfo", carousel(
                support.image("photo.png"), support.image("photo.png"), support.image("photo.png"))));
        assertEquals("Goa", text(support.render(support.posted("K1").bigContentView), R.id.title));
        // "previous" from item 0 wraps around to the last item, index 2, "Ooty".
        new RichPushActionReceiver().onReceive(support.application, support.tapBroadcast(support.posted("K1").bigContentView, R.id.previousButton));
        Await.until("the previous item", () -> "Ooty".equals(text(support.render(support.posted("K1").bigContentView), R.id.title)));
    }

    @Test
    public void channelInfoAndTonesChooseTheChannel() throws Exception {
        // channel_info asks for channel "offers" at importance 4,
        // NotificationManager.IMPORTANCE_HIGH.
        String channelInfo = "{\"channel_id\":\"offers\",\"channel_name\":\"Offers\",\"description\":\"Deals\",\"importance\":4}";
        handle(push("H1", "title", "Deal", "channel_info", channelInfo));
        // Sets the metadata importance to 2 after H1 but before H2, so only the tone channel
        // created for H2 gets importance 2.
        org.robolectric.Shadows.shadowOf(support.application.getPackageManager())
                .getInternalMutablePackageInfo(support.application.getPackageName()).applicationInfo.metaData
                .putInt("NORDALIA_PUSH_CHANNEL_IMPORTANCE", 2);
        // Tone "chime" posts on channel "nordalia_chime".
        handle(push("H2", "title", "Ding", "ctone", "chime"));

        NotificationChannel offers = support.notifications.getNotificationChannel("offers");
        assertEquals("Offers", offers.getName().toString());
        assertEquals(4, offers.getImportance());
        assertEquals("offers", support.posted("H1").getChannelId());
        assertTrue(TargetActClient.getInstance().hasChannel("offers"));
        assertEquals("nordalia_chime", support.posted("H2").getChannelId());
        assertEquals(2, support.notifications.getNotificationChannel("nordalia_chime").getImportance());
        assertTrue(TargetActClient.getInstance().hasChannel("nordalia_chime"));
    }

    @Test
    public void aPushForAnotherVisitorIsNotShown() throws Exception {
        // The unique id must be set before the pushes arrive, since each push is checked against
        // it.
        TargetActClient.getInstance().setUniqueId("rider-7");

        // V1 names the same unique id with a different visitor, so it is not shown. V2 matches
        // both ids and is posted.
        handle(push("V1", "title", "Not yours", "__uniqid", "rider-7", "__visid", "SomeoneElse00001"));
        handle(push("V2", "title", "Yours", "__uniqid", "rider-7", "__visid", visitorId));

        assertNull(support.posted("V1"));
        assertEquals("Visitor Id or Unique Id is not matching", awaitEvent("^push recved error - V1").getString("error"));
        assertNotNull(support.posted("V2"));
    }

    @Test
    public void aBrokenPayloadIsReported() throws Exception {
        Bundle broken = push("X1", "title", "Broken");
        // A run id that is not a number makes handling fail, and the receipt error's extype
        // includes the bad value.
        broken.putString("__run_id", "not a number");

        handle(broken);

        assertTrue(awaitEvent("^push recved error - X1").getString("extype").contains("not a number"));
    }
}
