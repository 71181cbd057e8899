/*
 * Turns a received push bundle into a posted Android notification: handlePush reads carousel_type,
 * type, image_type and isCustom and passes the bundle to one renderer for carousel, slider, GIF,
 * banner, custom layout or plain image pushes. Each renderer reports receipt through
 * TargetActClient (slider, carousel and GIF only when imageSwitch or play_gif is absent), checks
 * isVisitorMatching, downloads images on the calling thread, fills RemoteViews or a
 * NotificationCompat style, and posts. Arrow, image and button intents carry carouselInfo,
 * selectedImage, imageSwitch, play_gif and __push_body, so a later bundle can render the same push
 * again. Static fields keep downloaded images and the banner animation across instances.
 */
package com.nordalia.targetact.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import support.DrawableIds;
import support.FrameAnimator;
import support.GamoogaException;
import support.RemoteLayouts;
import support.ResIds;

/**
 * Builds and posts the notification for pushes whose bundle has __nordalia set to "true". It
 * handles plain image, custom layout, GIF, banner, animated banner, slider and carousel pushes.
 * Every path posts with tag __push_tag and id Integer.parseInt(__run_id), so a later post with the
 * same tag and run id replaces the earlier notification instead of adding one. The bitmap cache,
 * the GIF or banner bytes, the dark mode colors and the animated banner task are static, so all
 * instances share them.
 */
public class PushNotificationHandler {

    /**
     * Maps a trace id to the decoded images of a slider or carousel push, so a render whose bundle
     * carries imageSwitch can draw the chosen image without downloading again. Entries are added
     * by showSliderPush and showCarouselPush and removed only through clearBitmapCache. Being
     * static, the map is shared by every handler instance.
     */
    private static Map<String,Bitmap[]> bitmapCache = new HashMap< String,Bitmap[]>();
    /**
     * Replaced on every render. GifAnimationTask and AnimatedBannerTask read this field, not a
     * copy, when they rebuild each frame, so a later render on the same instance while a task runs
     * changes the builder that task posts with.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Assigned from the system service at the start of each show method. getChannelId passes it to
     * saveNotificationChannel and createChannel reassigns it, so it has to be set before either of
     * them runs.
     */
    private NotificationManager notificationManager;

    /**
     * Holds the array from the latest slider download; the views are filled from the array stored
     * in bitmapCache under the trace id.
     */
    private static Bitmap[] sliderBitmaps;
    /**
     * Same role as sliderBitmaps for carousel pushes; drawing reads the copy kept in bitmapCache.
     */
    private static Bitmap[] carouselBitmaps;
    private Context context;
    /**
     * Set by the constructor through isDarkMode. The color helpers below branch on it, so a night
     * mode change after construction is not seen by this instance.
     */
    private boolean darkMode = false;
    /**
     * A null value makes the helpers fall back: white for titles, #D3D3D3 for subtitles, and the
     * color passed in for rich color and strip backgrounds.
     */
    private static String darkModeRichColor;
    private static String darkModeTitleColor;
    private static String darkModeSubtitleColor;

    /**
     * Reads the night mode flag and the three dark mode colors once. As the colors are static,
     * each new instance overwrites the values every other instance reads; getMetaData turns a
     * missing or blank key into null.
     */
    public PushNotificationHandler(Context ctx) {
        this.context = ctx;
        darkMode = isDarkMode();
        darkModeRichColor = getMetaData("NORDALIA_DARK_MODE_RICH_NOTIF_COLOR");
        darkModeTitleColor = getMetaData("NORDALIA_DARK_MODE_RICH_NOTIF_TITLE_TEXT_COLOR");
        darkModeSubtitleColor = getMetaData("NORDALIA_DARK_MODE_RICH_NOTIF_SUBTITLE_TEXT_COLOR");
    }

    /**
     * URL of the image whose bytes sit in bigImageBytes. showGifPush and showBannerPush share both
     * fields, so a GIF and a banner with the same URL reuse one download, and a push with a
     * different URL replaces the bytes for both paths.
     */
    private static String bigImageUrl = null;
    private static byte[] bigImageBytes = null;

    /**
     * Renders a push whose isCustom is set, with the customSmall and customBig layouts as
     * collapsed and expanded views. The steps run in this order: build the event payload, try to
     * initialize TargetActClient, stop after a receipt event carrying __is_silent when is_silent
     * is "true" or "1", check visitor ids, download the optional big image, fill both layouts,
     * then post. A failed download or a visitor mismatch sends an error event and posts nothing.
     */
    private void showCustomPush(String title, String msg, String bigImageUrl, String icon, String smallIcon, String siColor, String activity, String kvs, String trigId, String typeofaction, String isSilent, String runId, String push_tag, String trace_id, Bundle bundle) {
        // One payload object serves the receipt event and, with an error key added later, the
        // error event, so error events also carry trace_id, the device fields and run_id.
        JSONObject jsonObject = new JSONObject();
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            jsonObject.put("trace_id", trace_id);
            jsonObject.put("device", this.getDeviceType(bundle));
            jsonObject.put("device_make", Build.MANUFACTURER);
            jsonObject.put("device_model", Build.MODEL);
            // isChannelEnabled is asked about the channel this push would use; blocked is added
            // only when that channel has importance 0 or, below O, when the app's notifications
            // are off. The push is still processed either way.
            boolean notificationEnable = this.isChannelEnabled(context, getChannelId(bundle));
            if (!notificationEnable) {
                jsonObject.put("blocked", "true");
            }

            // handlePush writes "0" when __run_id is absent, so "0" means the push has no run id;
            // the payload then gets a "-" key with the value "-" in place of run_id.
            if (!runId.equals("0")) {
                jsonObject.put("run_id", runId);
            } else {
                jsonObject.put("-", "-");
            }
        } catch (JSONException e) {
        }
        // Initialization is attempted before the receipt event; a GamoogaException is swallowed
        // here and the pushEvent call below is made anyway.
        if (!TargetActClient.getInstance().isInitialized()) {
            try {
                TargetActClient.getInstance().initializeWithRetry(context, false);
            } catch (GamoogaException e) {}
        }
        // Silent pushes still count as received: the receipt event gets __is_silent true, but
        // visitor ids are not checked and nothing is shown.
        if (isSilent != null && (isSilent.equals("true") || isSilent.equals("1"))) {
            Log.i("ZentroClient", "Push notif is silent, returning");
            try {
                jsonObject.put("__is_silent", true);
                TargetActClient.getInstance().pushEvent("^push recved - " + trigId, jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        } else {
            TargetActClient.getInstance().pushEvent("^push recved - " + trigId, jsonObject);
        }
        // When the push's visitor or unique id differs from the stored ones, no notification is
        // built and the else branch sends the error event.
        if (isVisitorMatching(context, bundle)) {
            Bitmap myBitmap = null;
            // The literal string "null" is treated like a missing or empty URL, so no image is
            // fetched and the big image view is hidden later.
            if (bigImageUrl != null && !bigImageUrl.equals("") && !bigImageUrl.equals("null")) {
                InputStream in = null;
                try {
                    // The image is fetched on the thread that called handlePush.
                    // MalformedURLException and IOException from opening the stream each put their
                    // name under error, send the error event and return before anything is posted.
                    URL url = new URL(bigImageUrl);
                    in = url.openStream();
                } catch (MalformedURLException e) {
                    TargetActClient.logE(context, "ZentroClient", "Unable to open URL, MalformedURL", e);
                    try { jsonObject.put("error" , "MalformedURL"); } catch (JSONException je) {};
                    TargetActClient.getInstance().pushEvent("^push recved error - " + trigId, jsonObject);
                    return;
                } catch (IOException e) {
                    TargetActClient.logE(context, "ZentroClient", "Unable to load URL, IOException", e);
                    try { jsonObject.put("error" , "IOException"); } catch (JSONException je) {};
                    TargetActClient.getInstance().pushEvent("^push recved error - " + trigId, jsonObject);
                    return;
                }
                // decodeStream returns null for data that is not a decodable image; myBitmap then
                // stays null and the big image view is hidden instead of the post failing.
                myBitmap = BitmapFactory.decodeStream(in);
                try { in.close(); } catch (IOException e) {}
            }

            RemoteViews smallLayout = null;
            RemoteViews bigLayout = null;

            // Both layouts get the same icons, title, message, subtext, strip color and click
            // target; only bigLayout gets action buttons and the big image.
            bigLayout = new RemoteViews(context.getPackageName(), RemoteLayouts.customBig);
            smallLayout = new RemoteViews(context.getPackageName(), RemoteLayouts.customSmall);

            // Tapping either strip opens GcmActivityShower with isCustom "true" and the whole push
            // bundle under __push_body, next to the activity, kvs, trig_id, typeofaction and the
            // tag and ids used to post.
            Intent resultIntent = new Intent(context, GcmActivityShower.class);
            resultIntent.putExtra("activity", activity);
            resultIntent.putExtra("__run_id", runId);
            resultIntent.putExtra("__trace_id", trace_id);
            resultIntent.putExtra("__push_tag", push_tag);
            resultIntent.putExtra("kvs", kvs);
            resultIntent.putExtra("trig_id", trigId);
            resultIntent.putExtra("typeofaction", typeofaction);
            resultIntent.putExtra("isCustom", "true");
            resultIntent.putExtra("__push_body", bundle);

            // Request codes are the current time in milliseconds cut to int plus an offset: 444
            // for the strip tap and 666 + i for buttons. With rannum 1000 these are 1444, then
            // 1666, 1667 and 1668 for three buttons, so the PendingIntents made in one render
            // differ and FLAG_UPDATE_CURRENT does not make one overwrite another's extras.
            int rannum = (int) System.currentTimeMillis();
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, rannum + 444, resultIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            int resIcon = getNotifIconId(icon);
            int si = getSmallIconId(smallIcon);
            // With a label resource the app name gets "  • " appended; a label without a resource
            // is used bare. For app "Shop" and subtext "Deals" the subtext line reads "Shop  •
            // Deals • now" in the first case and "ShopDeals • now" in the second.
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            int stringId = applicationInfo.labelRes;
            String appName = "";
            if (stringId == 0) {
                appName = applicationInfo.nonLocalizedLabel.toString();
            } else {
                appName = context.getString(stringId) + "  • ";
            }

            Spanned titleHtmlSpanned = null;
            Spanned msgHtmlSpanned = null;
            Spanned subTextSpanned = null;
            // Below N the one-argument fromHtml is used, and from N on the form with
            // FROM_HTML_MODE_LEGACY. A missing or empty html key leaves its Spanned null, and the
            // plain title, message or formatted subtext is shown instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                if (bundle.containsKey("title_html")
                        && (bundle.getString("title_html") != null &&
                        !bundle.getString("title_html").equalsIgnoreCase(""))) {
                    titleHtmlSpanned = Html.fromHtml(bundle.getString("title_html"));
                }
                if (bundle.containsKey("message_html")
                        && (bundle.getString("message_html") != null &&
                        !bundle.getString("message_html").equalsIgnoreCase(""))) {
                    msgHtmlSpanned = Html.fromHtml(bundle.getString("message_html"));
                }
                if (bundle.containsKey("subtext_html")
                        && (bundle.getString("subtext_html") != null &&
                        !bundle.getString("subtext_html").equalsIgnoreCase(""))) {
                    // Only subtext_html is wrapped: the app name goes before it and " • now"
                    // after, so "<b>Sale</b>" with the label "Shop" is parsed as "Shop  •
                    // <b>Sale</b> • now".
                    subTextSpanned = Html.fromHtml(appName + bundle.getString("subtext_html") + " " + "• " + "now");
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (bundle.containsKey("title_html")
                        && (bundle.getString("title_html") != null &&
                        !bundle.getString("title_html").equalsIgnoreCase(""))) {
                    titleHtmlSpanned = Html.fromHtml(bundle.getString("title_html"), Html.FROM_HTML_MODE_LEGACY);
                }
                if (bundle.containsKey("message_html")
                        && (bundle.getString("message_html") != null &&
                        !bundle.getString("message_html").equalsIgnoreCase(""))) {
                    msgHtmlSpanned = Html.fromHtml(bundle.getString("message_html"), Html.FROM_HTML_MODE_LEGACY);
                }
                if (bundle.containsKey("subtext_html")
                        && (bundle.getString("subtext_html") != null
                        && !bundle.getString("subtext_html").equalsIgnoreCase(""))) {
                    subTextSpanned = Html.fromHtml((appName + bundle.getString("subtext_html") + " " + "• " + "now"), Html.FROM_HTML_MODE_LEGACY);
                }
            }

            // A color without "#" gets one added, so "ff5722" becomes "#ff5722". A missing or
            // empty color falls back to NORDALIA_DEFAULT_SMALL_ICON_COLOR, or "#EF0707" when that
            // is not set.
            if (siColor != null && !siColor.isEmpty()) {
                if (!siColor.startsWith("#")) {
                    siColor = "#" + siColor.trim();
                }
            } else {
                siColor = getMetaDataOrDefault(context, "NORDALIA_DEFAULT_SMALL_ICON_COLOR", "#EF0707");
            }
            // Both branches of the ternary give a non-null, non-empty string: a null subtext gives
            // appName plus "now", such as "Shop  • now", so the later checks on formattedSubText
            // pass whenever they are reached.
            String subText = bundle.getString("subtext");
            String formattedSubText = null;
            formattedSubText = (subText != null) ? (appName + subText + " " + "• " + "now") : (appName + "now");
            // Buttons start hidden, the container GONE and each button INVISIBLE, so a push
            // without action_buttons or with an empty array shows none.
            bigLayout.setViewVisibility(ResIds.actionButtons, View.GONE);  // action button container
            bigLayout.setViewVisibility(ResIds.actionButton1, View.INVISIBLE); // action button 1
            bigLayout.setViewVisibility(ResIds.actionButton2, View.INVISIBLE); // action button 2
            bigLayout.setViewVisibility(ResIds.actionButton3, View.INVISIBLE); // action button 3
            try {
                // action_buttons is a JSON array string whose elements need activity, type and
                // title for putActionExtras. A parse error is only printed and the layout work
                // continues, so the push is still posted with whatever button settings were made
                // before the error.
                if (bundle.containsKey("action_buttons")
                        && (bundle.getString("action_buttons") != null &&
                        !bundle.getString("action_buttons").equalsIgnoreCase(""))) {
                    String jActionBtns = bundle.getString("action_buttons");
                    JSONArray jsonArray = new JSONArray(jActionBtns);
                    if (jsonArray.length() > 0) {
                        // Showing the container hides actionButtonsPlaceholder in its place.
                        bigLayout.setViewVisibility(ResIds.actionButtons, View.VISIBLE);
                        bigLayout.setViewVisibility(ResIds.actionButtonsPlaceholder, View.GONE);
                        // Lengths 1 to 3 reveal that many buttons. A longer array reveals none of
                        // them, and the loop then reads buttons[length - 1] past the three rows,
                        // which throws ArrayIndexOutOfBoundsException out of this method to
                        // handlePush's catch.
                        if (jsonArray.length() == 1){
                            bigLayout.setViewVisibility(ResIds.actionButton1, View.VISIBLE);
                        } else if (jsonArray.length() == 2){
                            bigLayout.setViewVisibility(ResIds.actionButton1, View.VISIBLE);
                            bigLayout.setViewVisibility(ResIds.actionButton2, View.VISIBLE);
                        } else if (jsonArray.length() == 3){
                            bigLayout.setViewVisibility(ResIds.actionButton1, View.VISIBLE);
                            bigLayout.setViewVisibility(ResIds.actionButton2, View.VISIBLE);
                            bigLayout.setViewVisibility(ResIds.actionButton3, View.VISIBLE);
                        }
                        // Row length - 1 lists the view used for each button index. In this layout
                        // every row reuses actionButton1 to actionButton3, while the GIF and
                        // banner tables name separate views per button count; the zero entries are
                        // never read because i stays below length.
                        int[][] buttons = new int[][]{
                                { ResIds.actionButton1, 0, 0 },
                                { ResIds.actionButton1, ResIds.actionButton2, 0 },
                                { ResIds.actionButton1, ResIds.actionButton2, ResIds.actionButton3  },
                        };
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jActionObj = jsonArray.getJSONObject(i);
                            // Each button opens GcmActivityShower with redirect_activity_shower
                            // "true", __nordalia "false" and custom_rich_ringtone false, plus the
                            // button's own activity, type and title and the push's ids and body.
                            Intent rI = new Intent(context, GcmActivityShower.class);
                            // putActionExtras writes into rI and returns rI itself, so putExtras
                            // copies rI's extras onto rI; the net effect is the keys
                            // putActionExtras set. A missing activity, type or title throws
                            // JSONException and ends the button loop at the catch below.
                            rI.putExtras(putActionExtras(jActionObj, rI));
                            String title1 = rI.getStringExtra("title");
                            rI.putExtra("__run_id", runId);
                            rI.putExtra("__trace_id", trace_id);
                            rI.putExtra("__push_tag", push_tag);
                            rI.putExtra("trig_id", trigId);
                            rI.putExtra("redirect_activity_shower", "true");
                            rI.putExtra("__nordalia", "false");
                            rI.putExtra("__push_body", bundle);
                            rI.putExtra("custom_rich_ringtone",false);
                            PendingIntent pActionIntent =
                                    PendingIntent.getActivity(context,
                                            rannum + i + 666,
                                            rI, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                            // Button text takes the si color resolved above, for example
                            // "#ff5722". An unparseable color makes parseColor throw
                            // IllegalArgumentException, which is not a JSONException and so
                            // reaches handlePush's catch.
                            bigLayout.setInt(buttons[jsonArray.length() - 1][i],"setTextColor", Color.parseColor(siColor));
                            bigLayout.setTextViewText( buttons[jsonArray.length() - 1][i], title1 );
                            bigLayout.setOnClickPendingIntent(buttons[jsonArray.length() - 1][i], pActionIntent);
                        }
                    }
                }
            } catch (JSONException je) { je.printStackTrace(); }
            // The small icon is decoded from the resolved resource id and tinted with the si color
            // through setColorFilter in both layouts.
            bigLayout.setImageViewBitmap(ResIds.smallIcon, BitmapFactory.decodeResource(context.getResources(), si));
            smallLayout.setImageViewBitmap(ResIds.smallIcon, BitmapFactory.decodeResource(context.getResources(), si));
            bigLayout.setInt(ResIds.smallIcon, "setColorFilter", Color.parseColor(siColor));
            smallLayout.setInt(ResIds.smallIcon, "setColorFilter", Color.parseColor(siColor));

            bigLayout.setImageViewBitmap(ResIds.largeIcon, BitmapFactory.decodeResource(context.getResources(), resIcon));
            smallLayout.setImageViewBitmap(ResIds.largeIcon, BitmapFactory.decodeResource(context.getResources(), resIcon));
            bigLayout.setTextViewText(ResIds.customTitle, (titleHtmlSpanned != null ? titleHtmlSpanned : title));
            smallLayout.setTextViewText(ResIds.customTitle, (titleHtmlSpanned != null ? titleHtmlSpanned : title));
            bigLayout.setTextViewText(ResIds.customMessage, (msgHtmlSpanned != null ? msgHtmlSpanned : msg));
            smallLayout.setTextViewText(ResIds.customMessage, (msgHtmlSpanned != null ? msgHtmlSpanned : msg));
            // textColor and msgColor are read without defaults, and stripBgColor is needed too
            // unless dark mode supplies NORDALIA_DARK_MODE_RICH_NOTIF_COLOR. A missing or
            // unparseable value makes parseColor throw, and the exception reaches handlePush's
            // catch with nothing posted.
            bigLayout.setInt(ResIds.customTitle, "setTextColor", Color.parseColor(bundle.getString("textColor")));
            smallLayout.setInt(ResIds.customTitle, "setTextColor", Color.parseColor(bundle.getString("textColor")));
            smallLayout.setInt(ResIds.customMessage, "setTextColor", Color.parseColor(bundle.getString("msgColor")));
            bigLayout.setInt(ResIds.customMessage, "setTextColor", Color.parseColor(bundle.getString("msgColor")));
            // In dark mode setStripBackground paints both strips with
            // NORDALIA_DARK_MODE_RICH_NOTIF_COLOR when it is set, ignoring stripBgColor.
            setStripBackground(bigLayout, ResIds.bigStrip, bundle.getString("stripBgColor"));
            setStripBackground(smallLayout, ResIds.smallStrip, bundle.getString("stripBgColor"));
            bigLayout.setTextViewText(ResIds.subText, (subTextSpanned != null ? subTextSpanned : formattedSubText));
            smallLayout.setTextViewText(ResIds.subText, (subTextSpanned != null ? subTextSpanned : formattedSubText));
            if (myBitmap != null) {
                bigLayout.setViewVisibility(ResIds.bigImage, View.VISIBLE);
                bigLayout.setImageViewBitmap(ResIds.bigImage, myBitmap);
            } else {
                bigLayout.setViewVisibility(ResIds.bigImage, View.GONE);
            }
            // This method never calls setContentIntent; the strip views carry resultPendingIntent
            // instead.
            bigLayout.setOnClickPendingIntent(ResIds.bigStrip, resultPendingIntent);
            smallLayout.setOnClickPendingIntent(ResIds.smallStrip, resultPendingIntent);
            Notification notification = null;
            // Below O there are no channels, so the ringtone is set on the builder and the custom
            // views are written straight into the built Notification's contentView and
            // bigContentView fields.
            if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                notificationBuilder = new NotificationCompat.Builder(context)
                        .setContentTitle((titleHtmlSpanned != null ? titleHtmlSpanned : title))
                        .setContentText((msgHtmlSpanned != null ? msgHtmlSpanned : msg))
                        .setSmallIcon(si)
                        .setSound(getRingtoneUri(bundle))
                        .setAutoCancel(true)
                        .setColor(Color.parseColor(siColor))
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), resIcon));
                // Within this pre-O branch the subtext is set only from N on.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    if (formattedSubText != null) {
                        if (!formattedSubText.equalsIgnoreCase("")) {
                            notificationBuilder.setSubText(subTextSpanned != null ? subTextSpanned : formattedSubText);
                        }
                    }
                }
                notification = notificationBuilder.build();
                notification.contentView = smallLayout;
                notification.bigContentView = bigLayout;
            } else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // From O on the sound belongs to the channel: createChannel gets canRingCustom
                // true, so the id comes from getChannelId and a newly created channel takes this
                // push's ringtone.
                String channelId = createChannel(bundle, getRingtoneUri(bundle), true);
                notificationBuilder = new NotificationCompat.Builder(context, channelId)
                                    .setContentTitle((titleHtmlSpanned != null ? titleHtmlSpanned : title))
                                    .setContentText((msgHtmlSpanned != null ? msgHtmlSpanned : msg))
                                    .setSmallIcon(si)
                        .setAutoCancel(true)
                        .setColor(Color.parseColor(siColor))
                        .setCustomContentView(smallLayout)
                        .setCustomBigContentView(bigLayout)
                        .setChannelId(channelId);
                if (formattedSubText != null) {
                    if (!formattedSubText.equalsIgnoreCase("")) {
                        notificationBuilder.setSubText(subTextSpanned != null ? subTextSpanned : formattedSubText);
                    }
                }
                notification = notificationBuilder.build();
            }
            // The notification id is the parsed run id, for example 0 for a push that had none; a
            // non-numeric run id makes parseInt throw NumberFormatException, which handlePush
            // reports.
            notificationManager.notify(push_tag, Integer.parseInt(runId), notification);
        } else {
            // The error event reuses the payload built above with the error text added, and
            // nothing is posted.
            try { jsonObject.put("error" , "Visitor Id or Unique Id is not matching"); } catch (JSONException je) {};
            TargetActClient.getInstance().pushEvent("^push recved error - " + trigId, jsonObject);
        }
    }

    /**
     * Shows a still frame of the GIF with a play icon. The first call for a push has no play_gif:
     * it reports receipt and clears listenerReady. Renders triggered by a tap on the image come
     * back with play_gif "1", skip the receipt event and start GifAnimationTask. run_id must be
     * present; handlePush puts in "0" when the push has none.
     */
    private void showGifPush(Bundle bundle , String trigId, String bigImageUrl, String activity, String kvs, String typeofaction) {
        // handlePush guarantees __run_id is present; trace id and tag may be null, and a null tag
        // is passed on to notify as it is.
        JSONObject jsonObject = new JSONObject();
        String run_id= bundle.getString("__run_id");
        String trace_id= bundle.getString("__trace_id");
        String push_tag = bundle.getString("__push_tag");

        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Only the first render builds the payload, reports receipt and clears listenerReady;
        // renders with play_gif leave the payload empty, so their error events carry only the
        // error key.
        if (bundle.getString("play_gif") == null) {
            try {
                jsonObject.put("trace_id", trace_id);
                jsonObject.put("device", this.getDeviceType(bundle));
                jsonObject.put("device_make", Build.MANUFACTURER);
                jsonObject.put("device_model", Build.MODEL);
                boolean notificationEnable = this.isChannelEnabled(context, getChannelId(bundle));
                if (!notificationEnable) {
                    jsonObject.put("blocked", "true");
                }

                if(!run_id.equals("0")){
                    jsonObject.put("run_id", run_id);
                } else {
                    jsonObject.put("-", "-");
                }
            } catch (JSONException e) {}
            // Here pushEvent sits inside the same try as initializeWithRetry, so when
            // initialization throws GamoogaException no receipt event is sent.
            if (!TargetActClient.getInstance().isInitialized()) {
                try {
                    TargetActClient.getInstance().initializeWithRetry(context, false);
                    TargetActClient.getInstance().pushEvent("^push recved - "+trigId, jsonObject);
                } catch (GamoogaException e) {}
            } else {
                TargetActClient.getInstance().pushEvent("^push recved - "+trigId, jsonObject);
            }
            // Clearing the flag lets the GifAnimationTask of a later play render run its frames;
            // that task stops as soon as the flag is true again.
            TargetActClient.getInstance().listenerReady = false;
        }

        // Visitor ids are checked on every render, play renders included.
        boolean flag = isVisitorMatching(context, bundle);
        if(flag) {
            // Reuse the downloaded image unless a different URL arrives
            if(bigImageBytes == null || (PushNotificationHandler.bigImageUrl != null && !PushNotificationHandler.bigImageUrl.equals(bigImageUrl))) {
                // A bundle reaching this point with a null or empty URL returns without posting or
                // reporting anything.
                if(bigImageUrl == null ||  bigImageUrl.equals("")) return;
                PushNotificationHandler.bigImageUrl = bigImageUrl;
                try {
                    URL url = new URL(bigImageUrl);
                    InputStream inputStream = url.openStream();
                    try {
                        // readStream buffers the whole response in memory; the bytes stay in the
                        // static field and are reused by later renders with the same URL.
                        bigImageBytes = readStream(inputStream);
                    } finally {
                        inputStream.close();
                    }
                } catch (MalformedURLException e) {
                    TargetActClient.logE(context, "ZentroClient", "Unable to open URL, MalformedURL", e);
                    try {jsonObject.put("error" , "MalformedURL");} catch (JSONException je) {};
                    TargetActClient.getInstance().pushEvent("^push recved error - " + trigId, jsonObject);
                    return;
                } catch (IOException e) {
                    TargetActClient.logE(context, "ZentroClient", "Unable to load URL, IOException", e);
                    try { jsonObject.put("error" , "IOException");} catch (JSONException je) {};
                    TargetActClient.getInstance().pushEvent("^push recved error - " + trigId, jsonObject);
                    return;
                }
            }
        } else {
            try { jsonObject.put("error" , "Visitor Id or Unique Id is not matching"); } catch (JSONException je) {};
            TargetActClient.getInstance().pushEvent("^push recved error - " + trigId, jsonObject);
            return;
        }
        // GIF pushes read their message from "text", while custom and plain image pushes read
        // "message".
        String icon = bundle.getString("icon");
        String sIcon = bundle.getString("sicon");
        String siColor = bundle.getString("si_color");
        // Defaults to true for a fresh push. Every intent built below sets custom_rich_ringtone
        // false, so bundles made from them play no custom sound and, from O, use the rich channel
        // chosen by createChannel.
        boolean canRingCustom = bundle.getBoolean("custom_rich_ringtone",true);
        String title = bundle.getString("title");
        String msg = bundle.getString("text");
        if(siColor != null && !siColor.isEmpty()) {
            if(!siColor.startsWith("#")){
                siColor= "#"+siColor.trim();
            }
        } else {
            siColor = getMetaDataOrDefault(context, "NORDALIA_DEFAULT_SMALL_ICON_COLOR", "#EF0707");
        }
        int resIcon = getNotifIconId(icon);
        int si = getSmallIconId(sIcon);
        Spanned titleHtmlSpanned = null;
        Spanned msgHtmlSpanned = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            if (bundle.containsKey("title_html")
                    && (bundle.getString("title_html") != null &&
                    !bundle.getString("title_html").equalsIgnoreCase(""))) {
                titleHtmlSpanned = Html.fromHtml(bundle.getString("title_html"));
            }
            if (bundle.containsKey("message_html")
                    && (bundle.getString("message_html") != null &&
                    !bundle.getString("message_html").equalsIgnoreCase(""))) {
                msgHtmlSpanned = Html.fromHtml(bundle.getString("message_html"));
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (bundle.containsKey("title_html")
                    && (bundle.getString("title_html") != null &&
                    !bundle.getString("title_html").equalsIgnoreCase(""))) {
                titleHtmlSpanned = Html.fromHtml(bundle.getString("title_html"), Html.FROM_HTML_MODE_LEGACY);
            }
            if (bundle.containsKey("message_html")
                    && (bundle.getString("message_html") != null &&
                    !bundle.getString("message_html").equalsIgnoreCase(""))) {
                msgHtmlSpanned = Html.fromHtml(bundle.getString("message_html"), Html.FROM_HTML_MODE_LEGACY);
            }
        }

        // Below O the ringtone is set on the builder only when canRingCustom is true, so play
        // renders built from this method's intents stay silent.
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(context)
                    .setContentTitle((titleHtmlSpanned != null ? titleHtmlSpanned : title))
                    .setContentText((msgHtmlSpanned != null ? msgHtmlSpanned : msg))
                    .setSmallIcon(si)
                    .setSound(canRingCustom ? getRingtoneUri(bundle) : null)
                    .setColor(Color.parseColor(siColor))
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), resIcon));
        } else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // A fresh push takes its channel from getChannelId; a play render passes false and
            // gets the rich channel id.
            String channelId = createChannel(bundle, getRingtoneUri(bundle), canRingCustom);
            notificationBuilder = new NotificationCompat.Builder(context, channelId)
                                    .setContentTitle((titleHtmlSpanned != null ? titleHtmlSpanned : title))
                                    .setContentText((msgHtmlSpanned != null ? msgHtmlSpanned : msg))
                                    .setSmallIcon(si)
                                    .setColor(Color.parseColor(siColor))
                                    .setChannelId(channelId)
                                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), resIcon));
        }

        // The gif layout becomes only the expanded view; the collapsed view is the builder's
        // standard title and text.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), RemoteLayouts.gif);
        remoteViews.setImageViewBitmap(ResIds.headerIcon, BitmapFactory.decodeResource(context.getResources(), resIcon));
        remoteViews.setTextViewText(ResIds.title, (titleHtmlSpanned != null ? titleHtmlSpanned : title));
        remoteViews.setTextViewText(ResIds.message, (msgHtmlSpanned != null ? msgHtmlSpanned : msg));
        // These calls do nothing in light mode, keeping the layout's colors; in dark mode type 1
        // uses the dark title color (white by default) and type 2 the dark subtitle color (#D3D3D3
        // by default).
        setTextColorForMode(remoteViews, ResIds.title, 1, siColor);
        setTextColorForMode(remoteViews, ResIds.message, 2, siColor);
        // White background in light mode, black in dark mode.
        setBackgroundColorForMode(remoteViews, ResIds.gifBackground, Color.parseColor("#FFFFFF"), Color.parseColor("#000000"));
        try {
            remoteViews.setViewVisibility(ResIds.bannerActions, View.GONE);  /// action button container
            remoteViews.setViewVisibility(ResIds.bannerActionsOne, View.GONE);  /// button1
            remoteViews.setViewVisibility(ResIds.bannerActionsTwo, View.GONE); /// button2
            remoteViews.setViewVisibility(ResIds.bannerActionsThree, View.GONE); /// button3
            // Only null is skipped; an empty or invalid string makes new JSONArray throw
            // JSONException, which is logged and ends the method before anything is posted.
            if(bundle.getString("action_buttons") != null) {
                String jActionBtns=bundle.getString("action_buttons");
                JSONArray jsonArray = new JSONArray(jActionBtns);
                if (jsonArray.length() > 0) {
                    remoteViews.setViewVisibility(ResIds.bannerActions, View.VISIBLE);
                    // bannerActionsOne, Two and Three are separate rows, one per button count, and
                    // only the matching row is shown; with four or more buttons no row is shown
                    // and the loop then reads past the buttons table.
                    if (jsonArray.length() == 1) {
                        remoteViews.setViewVisibility(ResIds.bannerActionsOne, View.VISIBLE);
                    } else if (jsonArray.length() == 2) {
                        remoteViews.setViewVisibility(ResIds.bannerActionsTwo, View.VISIBLE);
                    } else if (jsonArray.length() == 3) {
                        remoteViews.setViewVisibility(ResIds.bannerActionsThree, View.VISIBLE);
                    }
                    int[][] buttons = new int[][]{
                            {ResIds.oneButtonFirst, 0, 0},
                            {ResIds.twoButtonsFirst, ResIds.twoButtonsSecond, 0},
                            { ResIds.threeButtonsFirst, ResIds.threeButtonsSecond, ResIds.threeButtonsThird  },
                    };
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jActionObj = jsonArray.getJSONObject(i);
                        Intent rI = new Intent(context, GcmActivityShower.class);
                        rI.putExtras(putActionExtras(jActionObj, rI));
                        String title1 = rI.getStringExtra("title");
                        rI.putExtra("__run_id", run_id);
                        rI.putExtra("__trace_id", trace_id);
                        rI.putExtra("__push_tag", push_tag);
                        // A button's own kvs replaces the push-level kvs when its action object
                        // has one.
                        rI.putExtra("kvs", jActionObj.has("kvs") ? jActionObj.getString("kvs") : kvs);
                        rI.putExtra("trig_id", trigId);
                        // A bundle with play_gif "1" skips the receipt event in this method and
                        // starts GifAnimationTask after posting.
                        rI.putExtra("play_gif", "1");
                        rI.putExtra("__push_body", bundle);
                        rI.putExtra("custom_rich_ringtone",false);
                        // Each button takes a fresh time-based code plus i + 66; a clock value of
                        // 2000 gives 2066, 2067 and 2068 when the clock does not move between
                        // iterations.
                        int rannum = (int) System.currentTimeMillis();
                        PendingIntent pActionIntent =
                                PendingIntent.getActivity(context,
                                        rannum + i + 66,
                                        rI, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                        // In dark mode setTextColorForMode then replaces this si color with the
                        // dark title color, so the si color shows only in light mode.
                        remoteViews.setInt(buttons[jsonArray.length() - 1][i],"setTextColor", Color.parseColor(siColor));
                        setTextColorForMode(remoteViews, buttons[jsonArray.length() - 1][i], 1, siColor);
                        remoteViews.setTextViewText( buttons[jsonArray.length() - 1][i], title1 );
                        remoteViews.setOnClickPendingIntent(buttons[jsonArray.length() - 1][i], pActionIntent);
                    }
                }
            }
        } catch (JSONException e) {
            TargetActClient.logE(context, "JSONException:", "eror parsing", e);
            return;
        }

        // FrameAnimator is given the cached bytes; the single advance and getNextFrame below give
        // the still frame shown under the play icon.
        FrameAnimator fAnim = new FrameAnimator();
        fAnim.read(bigImageBytes);

        // A tap on the GIF broadcasts to RichPushActionReceiver with what this method needs to
        // render the push again: ids, icons, texts, colors, the URL, action buttons, play_gif "1"
        // and the original body.
        Intent bigImageIntent = new Intent(context, RichPushActionReceiver.class);
        bigImageIntent.putExtra("trig_id", trigId);
        bigImageIntent.putExtra("type", "image");
        bigImageIntent.putExtra("__run_id", run_id);
        bigImageIntent.putExtra("__trace_id", trace_id);
        bigImageIntent.putExtra("__push_tag", push_tag);
        bigImageIntent.putExtra("__nordalia", "true");
        bigImageIntent.putExtra("image_type", "gif");
        bigImageIntent.putExtra("activity", activity);
        bigImageIntent.putExtra("si_color", siColor);
        bigImageIntent.putExtra("kvs", kvs);
        bigImageIntent.putExtra("typeofaction", typeofaction);
        bigImageIntent.putExtra("bigimg", bigImageUrl);
        bigImageIntent.putExtra("play_gif", "1");
        bigImageIntent.putExtra("icon", icon);
        bigImageIntent.putExtra("sicon", sIcon);
        bigImageIntent.putExtra("title", title);
        bigImageIntent.putExtra("text", msg);
        // The parsed HTML is turned back into markup with Html.toHtml so a later render can parse
        // it again from title_html and message_html.
        if (titleHtmlSpanned != null) bigImageIntent.putExtra("title_html", Html.toHtml(titleHtmlSpanned));
        if (msgHtmlSpanned != null) bigImageIntent.putExtra("message_html", Html.toHtml(msgHtmlSpanned));
        bigImageIntent.putExtra("__push_body", bundle);
        bigImageIntent.putExtra("custom_rich_ringtone",false);
        if (bundle.getString("action_buttons") != null) {
            bigImageIntent.putExtra("action_buttons", bundle.getString("action_buttons"));
        }

        int rannum = (int) System.currentTimeMillis();
        PendingIntent bigImagePendingIntent = PendingIntent.getBroadcast(context, rannum + 77, bigImageIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // RemoteViews applies its recorded actions in order, so the null click target is replaced
        // by bigImagePendingIntent.
        remoteViews.setOnClickPendingIntent(ResIds.gifImage, null);
        remoteViews.setOnClickPendingIntent(ResIds.gifImage, bigImagePendingIntent);

        // The content tap opens GcmActivityShower and also carries play_gif "1" and
        // custom_rich_ringtone false.
        Intent resultIntent = new Intent(context, GcmActivityShower.class);
        resultIntent.putExtra("activity", activity);
        resultIntent.putExtra("__run_id", run_id);
        resultIntent.putExtra("__trace_id", trace_id);
        resultIntent.putExtra("__push_tag", push_tag);
        resultIntent.putExtra("kvs", kvs);
        resultIntent.putExtra("trig_id", trigId);
        resultIntent.putExtra("play_gif", "1");
        resultIntent.putExtra("typeofaction", typeofaction);
        resultIntent.putExtra("__push_body", bundle);
        resultIntent.putExtra("custom_rich_ringtone",false);

        // The separate offsets keep the two codes apart when both timestamps match: a clock value
        // of 5000 gives 5077 for the image broadcast and 5088 for the content tap.
        int rannum2 = (int) System.currentTimeMillis();
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, rannum2+88, resultIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        fAnim.advance();
        Bitmap hydImg = fAnim.getNextFrame();
        remoteViews.setImageViewBitmap(ResIds.gifImage, hydImg);
        // The play icon covers the still frame until GifAnimationTask hides it while frames play.
        remoteViews.setImageViewResource(ResIds.gifPlayIcon, DrawableIds.playIcon);
        notificationBuilder.setContentIntent(resultPendingIntent);
        Notification notification = notificationBuilder.build();
        // bigContentView is assigned on the built Notification rather than through
        // setCustomBigContentView, on every SDK level.
        notification.bigContentView = remoteViews;
        notificationManager.notify(push_tag, Integer.parseInt(run_id), notification);

        // Only play renders start the animation; the first render stops at the still frame.
        // execute() uses the serial executor, so the task waits behind any other task queued
        // there.
        if(bundle.getString("play_gif") != null){
            new GifAnimationTask(remoteViews, fAnim, push_tag, run_id).execute();
        }

    }

    /**
     * Renders handled pushes that match no other type. It takes the same receipt, silent and
     * visitor steps as showCustomPush, then posts a standard notification: BigPictureStyle when
     * the big image decodes, BigTextStyle otherwise, with each action_buttons entry added through
     * addAction; Android shows at most three actions.
     */
    private void showImagePush(final String title, final String msg, String bigImageUrl, String icon, String smallIcon, String color, String activity, String kvs, final String trigId, String typeofaction, final String isSilent, String runId, String push_tag, String trace_id, Bundle bundle) {
        JSONObject jsonObject = new JSONObject();
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            jsonObject.put("trace_id", trace_id);
            jsonObject.put("device", this.getDeviceType(bundle));
            jsonObject.put("device_make", Build.MANUFACTURER);
            jsonObject.put("device_model", Build.MODEL);
            boolean notificationEnable = this.isChannelEnabled(context, getChannelId(bundle));
            if (!notificationEnable) {
                jsonObject.put("blocked", "true");
            }
            if(!runId.equals("0")){
                jsonObject.put("run_id", runId);
            } else {
                jsonObject.put("-", "-");
            }
        } catch (JSONException e) {}
        if (!TargetActClient.getInstance().isInitialized()) {
            try {
                TargetActClient.getInstance().initializeWithRetry(context, false);
            } catch (GamoogaException e) {}
        }
        if (isSilent != null && (isSilent.equals("true") || isSilent.equals("1"))) {
            Log.i("ZentroClient", "Push notif is silent, returning");
            try {
                jsonObject.put("__is_silent", true);
                TargetActClient.getInstance().pushEvent("^push recved - " + trigId, jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
        else {
            TargetActClient.getInstance().pushEvent("^push recved - " + trigId, jsonObject);
        }

        boolean flag = isVisitorMatching(context,bundle);
        if(flag) {
            Bitmap myBitmap = null;
            // As in showCustomPush, "null" counts as no URL and a failed open reports an error and
            // posts nothing, while data that does not decode only drops the picture style.
            if (bigImageUrl != null && !bigImageUrl.equals("") && !bigImageUrl.equals("null")) {
                InputStream in = null;
                try {
                    URL url = new URL(bigImageUrl);
                    in = url.openStream();
                } catch (MalformedURLException e) {
                    TargetActClient.logE(context, "ZentroClient", "Unable to open URL, MalformedURL", e);
                    try { jsonObject.put("error" , "MalformedURL"); } catch (JSONException je) {};
                    TargetActClient.getInstance().pushEvent("^push recved error - " + trigId, jsonObject);
                    return;
                } catch (IOException e) {
                    TargetActClient.logE(context, "ZentroClient", "Unable to load URL, IOException", e);
                    try { jsonObject.put("error" , "IOException"); } catch (JSONException je) {};
                    TargetActClient.getInstance().pushEvent("^push recved error - " + trigId, jsonObject);
                    return;
                }
                myBitmap = BitmapFactory.decodeStream(in);
                try { in.close(); } catch (IOException e) {}
            }

            // The content tap opens GcmActivityShower with the push's ids, kvs, activity,
            // typeofaction and body; no custom_rich_ringtone extra is set here.
            Intent resultIntent = new Intent(context, GcmActivityShower.class);
            resultIntent.putExtra("activity", activity);
            resultIntent.putExtra("__run_id", runId);
            resultIntent.putExtra("__trace_id", trace_id);
            resultIntent.putExtra("__push_tag", push_tag);
            resultIntent.putExtra("kvs", kvs);
            resultIntent.putExtra("trig_id", trigId);
            resultIntent.putExtra("typeofaction", typeofaction);

            resultIntent.putExtra("__push_body", bundle);
            // The content tap uses offset 333; buttons use i + 11 below O and i + 22 from O on.
            int rannum2 = (int) System.currentTimeMillis();
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, rannum2 + 333, resultIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            int resIcon = getNotifIconId(icon);
            int si = getSmallIconId(smallIcon);

            Spanned titleHtmlSpanned = null;
            Spanned msgHtmlSpanned = null;
            Spanned subTextSpanned = null;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                if (bundle.containsKey("title_html")
                        && (bundle.getString("title_html") != null &&
                        !bundle.getString("title_html").equalsIgnoreCase(""))) {
                    titleHtmlSpanned = Html.fromHtml(bundle.getString("title_html"));
                }
                if (bundle.containsKey("message_html")
                        && (bundle.getString("message_html") != null &&
                        !bundle.getString("message_html").equalsIgnoreCase(""))) {
                    msgHtmlSpanned = Html.fromHtml(bundle.getString("message_html"));
                }
                if (bundle.containsKey("subtext_html")
                        && (bundle.getString("subtext_html") != null &&
                        !bundle.getString("subtext_html").equalsIgnoreCase(""))) {
                    // Here subtext_html is parsed as given, without the app name and " • now" that
                    // showCustomPush wraps around it.
                    subTextSpanned = Html.fromHtml(bundle.getString("subtext_html"));
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (bundle.containsKey("title_html")
                        && (bundle.getString("title_html") != null &&
                        !bundle.getString("title_html").equalsIgnoreCase(""))) {
                    titleHtmlSpanned = Html.fromHtml(bundle.getString("title_html"), Html.FROM_HTML_MODE_LEGACY);
                }
                if (bundle.containsKey("message_html")
                        && (bundle.getString("message_html") != null &&
                        !bundle.getString("message_html").equalsIgnoreCase(""))) {
                    msgHtmlSpanned = Html.fromHtml(bundle.getString("message_html"), Html.FROM_HTML_MODE_LEGACY);
                }
                if (bundle.containsKey("subtext_html")
                        && (bundle.getString("subtext_html") != null
                        && !bundle.getString("subtext_html").equalsIgnoreCase(""))) {
                    subTextSpanned = Html.fromHtml((bundle.getString("subtext_html")), Html.FROM_HTML_MODE_LEGACY);
                }
            }

            if(color != null && !color.isEmpty()) {
                if(!color.startsWith("#")){
                    color= "#"+color.trim();
                }
            } else {
                color = getMetaDataOrDefault(context, "NORDALIA_DEFAULT_SMALL_ICON_COLOR", "#EF0707");
            }
            // The raw subtext is shown only when it is non-null and non-empty, and a parsed
            // subtext_html then takes its place.
            String subText = bundle.getString("subtext");
            // Below O the ringtone goes on the builder. Neither branch of this method sets
            // auto-cancel.
            if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                notificationBuilder = new NotificationCompat.Builder(context)
                        .setSmallIcon(si)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), resIcon))
                        .setContentTitle((titleHtmlSpanned != null ? titleHtmlSpanned : title))
                        .setColor(Color.parseColor(color))
                        .setContentText((msgHtmlSpanned != null ? msgHtmlSpanned : msg))
                        .setSound(getRingtoneUri(bundle))
                ;
                try {
                    if (bundle.containsKey("action_buttons")
                            && (bundle.getString("action_buttons") != null &&
                            !bundle.getString("action_buttons").equalsIgnoreCase(""))) {
                        String jActionBtns = bundle.getString("action_buttons");
                        JSONArray jsonArray = new JSONArray(jActionBtns);
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jActionObj = jsonArray.getJSONObject(i);
                                Intent rI = new Intent(context, GcmActivityShower.class);
                                rI.putExtras(putActionExtras(jActionObj, rI));
                                String title1 = rI.getStringExtra("title");
                                rI.putExtra("__run_id", runId);
                                rI.putExtra("__trace_id", trace_id);
                                rI.putExtra("__push_tag", push_tag);
                                rI.putExtra("kvs", kvs);
                                rI.putExtra("trig_id", trigId);
                                rI.putExtra("__push_body", bundle);
                                PendingIntent pActionIntent =
                                        PendingIntent.getActivity(context,
                                                rannum2 + i + 11,
                                                rI, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                                // Each action uses the resolved large icon id as its icon and the
                                // button title as its label.
                                notificationBuilder.addAction(getNotifIconId(icon), title1,
                                        pActionIntent);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A malformed action_buttons value is logged and the method returns without
                    // posting, in both SDK branches.
                    TargetActClient.logE(context, "JSONException:", "eror parsing", e);
                    return;
                }
                // Within this pre-O branch the subtext is set only from N on.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    if (subText != null) {
                        if (!subText.equalsIgnoreCase("")) {
                            notificationBuilder.setSubText(subTextSpanned != null ?
                                    subTextSpanned : subText);
                        }
                    }
                }
            } else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // From O on, every image push deletes the "nordalia_custom_id" channel before the
                // channel for this push is resolved.
                notificationManager.deleteNotificationChannel("nordalia_custom_id");
                // canRingCustom is true here, so the id comes from getChannelId and a newly
                // created channel takes this push's ringtone.
                String channelId = createChannel(bundle, getRingtoneUri(bundle), true);
                notificationBuilder = new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(si)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), resIcon))
                        .setContentTitle((titleHtmlSpanned != null ? titleHtmlSpanned : title))
                        .setContentText((msgHtmlSpanned != null ? msgHtmlSpanned : msg))
                        .setChannelId(channelId)
                        .setColor(Color.parseColor(color));
                if (subText != null) {
                    if (!subText.equalsIgnoreCase("")) {
                        notificationBuilder.setSubText(subTextSpanned != null ? subTextSpanned :
                                subText);
                    }
                }
                try {
                    if (bundle.containsKey("action_buttons")
                            && (bundle.getString("action_buttons") != null &&
                            !bundle.getString("action_buttons").equalsIgnoreCase(""))) {
                        String jActionBtns = bundle.getString("action_buttons");
                        JSONArray jsonArray = new JSONArray(jActionBtns);
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jActionObj = jsonArray.getJSONObject(i);
                                Intent rI = new Intent(context, GcmActivityShower.class);
                                rI.putExtras(putActionExtras(jActionObj, rI));
                                String title1 = rI.getStringExtra("title");
                                rI.putExtra("__run_id", runId);
                                rI.putExtra("__trace_id", trace_id);
                                rI.putExtra("__push_tag", push_tag);
                                rI.putExtra("kvs", kvs);
                                rI.putExtra("trig_id", trigId);
                                rI.putExtra("__push_body", bundle);
                                PendingIntent pActionIntent =
                                        PendingIntent.getActivity(context,
                                                rannum2 + i + 22,
                                                rI, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                                notificationBuilder.addAction(getNotifIconId(icon), title1,
                                        pActionIntent);
                            }
                        }
                    }
                } catch (JSONException e) {
                    TargetActClient.logE(context, "JSONException:", "eror parsing", e);
                    return;
                }
            }

            // The expanded view shows the picture with the message as its summary, or the message
            // alone as big text when there is no picture.
            NotificationCompat.Style style = myBitmap != null
                    ? new NotificationCompat.BigPictureStyle().bigPicture(myBitmap).setSummaryText((msgHtmlSpanned != null ? msgHtmlSpanned : msg))
                    : new NotificationCompat.BigTextStyle().bigText((msgHtmlSpanned != null ? msgHtmlSpanned : msg));
            notificationBuilder.setStyle(style);
            notificationBuilder.setContentIntent(resultPendingIntent);
            Notification n = notificationBuilder.build();
            // Posted with the tag and the parsed run id; a non-numeric run id throws out to
            // handlePush.
            this.notificationManager.notify(push_tag, Integer.parseInt(runId), n);

        } else {
            try { jsonObject.put("error" , "Visitor Id or Unique Id is not matching"); } catch (JSONException je) {};
            TargetActClient.getInstance().pushEvent("^push recved error - " + trigId, jsonObject);
        }
    }

    /**
     * Renders the slider layout: the selected image with its caption, a preview of the next image,
     * arrows and optional buttons, all read from the carouselInfo JSON. Its data array holds
     * objects with url and optional title and subtitle, next to top-level activity, typeofaction,
     * icon, sicon, title and msg. selectedImage in the bundle picks the image, defaulting to "0",
     * and imageSwitch marks a render that skips receipt and may reuse cached bitmaps.
     */
    private void showSliderPush(Bundle bundle, String trigId, String carouselInfo) {
        JSONObject jsonObject = new JSONObject();

        String run_id= bundle.getString("__run_id");
        String trace_id= bundle.getString("__trace_id");
        String push_tag= bundle.getString("__push_tag");

        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only bundles without imageSwitch build the payload and report receipt; in the other case
        // later error events carry just the error key.
        if (bundle.getString("imageSwitch") == null) {
            try {
                jsonObject.put("trace_id", trace_id);
                jsonObject.put("device", this.getDeviceType(bundle));
                jsonObject.put("device_make", Build.MANUFACTURER);
                jsonObject.put("device_model", Build.MODEL);
                boolean notificationEnable = this.isChannelEnabled(context, getChannelId(bundle));
                if (!notificationEnable) {
                    jsonObject.put("blocked", "true");
                }

                if(!run_id.equals("0")){
                    jsonObject.put("run_id", run_id);
                } else {
                    jsonObject.put("-", "-");
                }
            } catch (JSONException e) {}
            if (!TargetActClient.getInstance().isInitialized()) {
                try {
                    TargetActClient.getInstance().initializeWithRetry(context, false);
                    TargetActClient.getInstance().pushEvent("^push recved - " + trigId, jsonObject);
                } catch (GamoogaException e) {}
            } else {
                TargetActClient.getInstance().pushEvent("^push recved - " + trigId, jsonObject);
            }
        }

        // The visitor check runs on every render, including those with imageSwitch.
        boolean flag = isVisitorMatching(context, bundle);
        if(!flag) {
            try { jsonObject.put("error" , "Visitor Id or Unique Id is not matching"); } catch (JSONException je) {};
            TargetActClient.getInstance().pushEvent("^push recved error - " + trigId, jsonObject);
            return;
        }
        String color;
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), RemoteLayouts.slider);
        String runId = bundle.getString("__run_id");
        // One timestamp serves every request code in this render, offset by 1, 2, 3, 44, 55 and i
        // + 33, so the PendingIntents created here differ from one another.
        long timestamp = System.currentTimeMillis();
        try {
            // activity, data and typeofaction are required; a missing one throws JSONException to
            // the outer catch, which logs it and posts nothing.
            JSONObject object = new JSONObject(carouselInfo);
            String activity = object.getString("activity");
            JSONArray jsonArray = object.getJSONArray("data");
            // An empty data array stores an empty cache entry, after which getJSONObject fails for
            // the selected index and nothing is posted.
            int arrayLength = jsonArray.length();
            // selectedImage must be a decimal string: a non-numeric value makes Integer.valueOf
            // throw NumberFormatException, which handlePush reports, and an index outside the
            // array fails at getJSONObject with a JSONException.
            String selectedImage = bundle.getString("selectedImage");
            boolean canRingCustom = bundle.getBoolean("custom_rich_ringtone",true);
            int rannum2 = (int) timestamp;
            if (selectedImage == null) {
                selectedImage = "0";
            }
            String typeofaction = object.getString("typeofaction");
            String icon = "";
            String title = "";
            String sIcon = "";
            String msg = "";
            // The top-level icon, sicon, title and msg come from a second parse of the same
            // string; a missing one logs the error and returns before posting.
            try {
                JSONObject jsonObject2 = new JSONObject(carouselInfo);
                icon = jsonObject2.getString("icon");
                sIcon = jsonObject2.getString("sicon");
                title = jsonObject2.getString("title");
                // A si_color key that is present but empty falls back to the meta-data default,
                // like a missing one.
                if(jsonObject2.has("si_color")) {
                    color = jsonObject2.getString("si_color");
                    if(color != null && !color.isEmpty()) {
                        if(!color.startsWith("#")) {
                            color= "#"+color.trim();
                        }
                    } else {
                        color = getMetaDataOrDefault(context, "NORDALIA_DEFAULT_SMALL_ICON_COLOR", "#EF0707");
                    }
                } else {
                    color = getMetaDataOrDefault(context, "NORDALIA_DEFAULT_SMALL_ICON_COLOR", "#EF0707");
                }
                msg = jsonObject2.getString("msg");
            } catch (JSONException e1) {
                TargetActClient.logE(context, "JSONException:", "eror parsing", e1);
                return;
            }

            Spanned titleSpanned = null;
            Spanned msgSpanned = null;

            // Background colors and drawables switch by the darkMode flag fixed in the
            // constructor.
            setBackgroundColorForMode(remoteViews, ResIds.sliderBackground, Color.parseColor("#FFFFFF"), Color.parseColor("#000000"));
            setBackgroundResForMode(remoteViews, ResIds.sliderFirstFrame, DrawableIds.sliderBackgroundLight, DrawableIds.sliderBackgroundDark );
            setBackgroundResForMode(remoteViews, ResIds.sliderSecondFrame, DrawableIds.sliderBackgroundLight, DrawableIds.sliderBackgroundDark);
            setBackgroundColorForMode(remoteViews, ResIds.sliderContent, Color.parseColor("#f0f0f0"), Color.parseColor("#1d1d1d"));

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                if (object.has("title_html")
                        && (object.getString("title_html") != null &&
                        !object.getString("title_html").equalsIgnoreCase(""))) {
                    titleSpanned = Html.fromHtml(object.getString("title_html"));
                }
                if (object.has("message_html")
                        && (object.getString("message_html") != null &&
                        !object.getString("message_html").equalsIgnoreCase(""))) {
                    msgSpanned = Html.fromHtml(object.getString("message_html"));
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (object.has("title_html")
                        && (object.getString("title_html") != null &&
                        !object.getString("title_html").equalsIgnoreCase(""))) {
                    titleSpanned = Html.fromHtml(object.getString("title_html"), Html.FROM_HTML_MODE_LEGACY);
                }
                if (object.has("message_html")
                        && (object.getString("message_html") != null &&
                        !object.getString("message_html").equalsIgnoreCase(""))) {
                    msgSpanned = Html.fromHtml(object.getString("message_html"), Html.FROM_HTML_MODE_LEGACY);
                }
            }
            // Images are cached per trace id so switching slides does not download them again
            if (bundle.getString("imageSwitch") == null ||
                    (bitmapCache == null || bitmapCache.get(trace_id) == null || bitmapCache.get(trace_id)[0] == null)) {
                sliderBitmaps = new Bitmap[arrayLength];
                // Sums the byte counts of decoded images only; images replaced by the
                // imagePlaceholder drawable in the catch blocks are not counted.
                Long totalBmp = 0l;

                for (int i = 0; i < arrayLength; i++) {
                    JSONObject obj1 = jsonArray.getJSONObject(i);
                    String bigImageUrl = obj1.getString("url");
                    try {
                        // Images are fetched one by one on the calling thread. A failure on one
                        // image sends an error event and puts the imagePlaceholder drawable in its
                        // slot, and the loop goes on with the next.
                        URL url = new URL(bigImageUrl);
                        InputStream inputStream = url.openStream();
                        sliderBitmaps[i] = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                        // decodeStream returns null for data it cannot decode; throwing
                        // IOException sends such an image down the same imagePlaceholder path.
                        if (sliderBitmaps[i] == null) throw new IOException("Not an image: " + bigImageUrl);
                        totalBmp += sliderBitmaps[i].getByteCount();
                    } catch (MalformedURLException e) {
                        TargetActClient.logE(context, "ZentroClient", "Unable to open URL, MalformedURL", e);
                        try {jsonObject.put("error" , "MalformedURL");} catch (JSONException je) {};
                        TargetActClient.getInstance().pushEvent("^push recved error - " + trigId, jsonObject);
                        sliderBitmaps[i] = BitmapFactory.decodeResource(context.getResources(), DrawableIds.imagePlaceholder);
                    } catch (IOException e) {
                        TargetActClient.logE(context, "ZentroClient", "Unable to load URL, IOException", e);
                        try { jsonObject.put("error" , "IOException");} catch (JSONException je) {};
                        TargetActClient.getInstance().pushEvent("^push recved error - " + trigId, jsonObject);
                        sliderBitmaps[i] = BitmapFactory.decodeResource(context.getResources(), DrawableIds.imagePlaceholder);
                    }
                }
                // Above 4500000 bytes in total, scaleBitmaps checks each image against an equal
                // share. Three 1080 by 1080 ARGB_8888 images take 4,665,600 bytes each, 13,996,800
                // in all, so they are scaled.
                if (totalBmp > 4500000) {
                    sliderBitmaps = scaleBitmaps(sliderBitmaps);
                }
                // The scaled or original array replaces any earlier entry for this trace id; a
                // null trace id is a valid HashMap key.
                bitmapCache.put(trace_id, sliderBitmaps);
            }

            // On a render with imageSwitch and a usable cache entry, this is the first point where
            // the selected index is checked against the data array.
            JSONObject selectedObj = jsonArray.getJSONObject(Integer.valueOf(selectedImage));

            // The header shows the parsed title_html when carouselInfo has one, otherwise its
            // plain title.
            remoteViews.setTextViewText(ResIds.headerTitle, titleSpanned != null ? titleSpanned : object.getString("title"));
            setTextColorForMode(remoteViews, ResIds.headerTitle, 1, color);
            // title_open, when present, is shown as a second header line and takes the subtitle
            // color in dark mode.
            if (object.has("title_open")) {
                setTextColorForMode(remoteViews, ResIds.openTitle, 2, color);
                remoteViews.setViewVisibility(ResIds.openTitle, View.VISIBLE);
                remoteViews.setTextViewText(ResIds.openTitle, object.getString("title_open"));
            } else {
                remoteViews.setViewVisibility(ResIds.openTitle, View.GONE);
            }

            // The shown image comes from the cache entry, not from sliderBitmaps, so renders that
            // skipped the download still find it.
            remoteViews.setImageViewBitmap(ResIds.sliderImage, bitmapCache.get(trace_id)[Integer.valueOf(selectedImage)]);
            if (selectedObj.has("title")) {
                setTextColorForMode(remoteViews, ResIds.sliderTitle, 1, color);
                remoteViews.setViewVisibility(ResIds.sliderTitle, View.VISIBLE);
                remoteViews.setTextViewText(ResIds.sliderTitle, selectedObj.getString("title"));
            } else {
                remoteViews.setViewVisibility(ResIds.sliderTitle, View.GONE);
            }

            if (selectedObj.has("subtitle")) {
                setTextColorForMode(remoteViews, ResIds.sliderSubtitle, 2, color);
                remoteViews.setViewVisibility(ResIds.sliderSubtitle, View.VISIBLE);
                remoteViews.setTextViewText(ResIds.sliderSubtitle, selectedObj.getString("subtitle"));
            } else {
                remoteViews.setViewVisibility(ResIds.sliderSubtitle, View.GONE);
            }
            // The preview index wraps: with 4 images and selected 3, up is 0.
            int up = (Integer.valueOf(selectedImage) + 1) % arrayLength;
            JSONObject upnextObj = jsonArray.getJSONObject(up);

            remoteViews.setImageViewBitmap(ResIds.sliderNextImage, bitmapCache.get(trace_id)[up]);
            if (upnextObj.has("title")) {
                setTextColorForMode(remoteViews, ResIds.sliderNextTitle, 1, color);
                remoteViews.setViewVisibility(ResIds.sliderNextTitle, View.VISIBLE);
                remoteViews.setTextViewText(ResIds.sliderNextTitle, upnextObj.getString("title"));
            } else {
                remoteViews.setViewVisibility(ResIds.sliderNextTitle, View.GONE);
            }

            if (upnextObj.has("subtitle")) {
                setTextColorForMode(remoteViews, ResIds.sliderNextSubtitle, 2, color);
                remoteViews.setViewVisibility(ResIds.sliderNextSubtitle, View.VISIBLE);
                remoteViews.setTextViewText(ResIds.sliderNextSubtitle, upnextObj.getString("subtitle"));
            } else {
                remoteViews.setViewVisibility(ResIds.sliderNextSubtitle, View.GONE);
            }


            // Both captions are hidden when the current or the next item lacks a non-blank title,
            // so captions appear only in pairs.
            if (!selectedObj.has("title") || !upnextObj.has("title")
                    || selectedObj.getString("title").toString().trim().equalsIgnoreCase("")
                    || upnextObj.getString("title").toString().trim().equalsIgnoreCase("")) {
                remoteViews.setViewVisibility(ResIds.sliderCaption, View.GONE);
                remoteViews.setViewVisibility(ResIds.sliderNextCaption, View.GONE);
            }
            remoteViews.setViewVisibility(ResIds.actionButtons, View.GONE);  // action button container
            remoteViews.setViewVisibility(ResIds.actionButton1 , View.GONE);  // button1
            remoteViews.setViewVisibility(ResIds.actionButton2, View.GONE); // button2
            remoteViews.setViewVisibility(ResIds.actionButton3, View.GONE); // button3
            try {
                // Here action_buttons is a JSON array inside carouselInfo, not a string in the
                // bundle; a value that is not an array throws JSONException, which is logged and
                // ends the method with nothing posted.
                if (object.has("action_buttons")) {
                    JSONArray jaSBTS = object.getJSONArray("action_buttons");
                    if (jaSBTS != null) {
                        if (jaSBTS.length() > 0) {
                            remoteViews.setViewVisibility(ResIds.actionButtons, View.VISIBLE);
                            if(jaSBTS.length() == 1){
                                remoteViews.setViewVisibility(ResIds.actionButton1, View.VISIBLE);
                            } else if (jaSBTS.length() == 2) {
                                remoteViews.setViewVisibility(ResIds.actionButton1 , View.VISIBLE);
                                remoteViews.setViewVisibility(ResIds.actionButton2, View.VISIBLE);
                            } else if (jaSBTS.length() == 3){
                                remoteViews.setViewVisibility(ResIds.actionButton1 , View.VISIBLE);
                                remoteViews.setViewVisibility(ResIds.actionButton2, View.VISIBLE);
                                remoteViews.setViewVisibility(ResIds.actionButton3, View.VISIBLE);
                            }
                            int[][] buttons = new int[][]{
                                    { ResIds.actionButton1 , 0, 0 },
                                    { ResIds.actionButton1, ResIds.actionButton2, 0 },
                                    { ResIds.actionButton1, ResIds.actionButton2, ResIds.actionButton3, },
                            };
                            for (int i = 0; i < jaSBTS.length(); i++) {
                                JSONObject jObjSBTS = jaSBTS.getJSONObject(i);
                                Intent rI = new Intent(context, GcmActivityShower.class);
                                rI.putExtras(putActionExtras(jObjSBTS, rI));
                                String title1 = rI.getStringExtra("title");
                                rI.putExtra("__run_id", runId);
                                rI.putExtra("__trace_id", trace_id);
                                rI.putExtra("__push_tag", push_tag);
                                rI.putExtra("trig_id", trigId);
                                // selectedImage % arrayLength equals selectedImage for any index
                                // that got this far, so the button passes the current image.
                                rI.putExtra("selectedImage", String.valueOf(Integer.valueOf(selectedImage) % arrayLength));
                                rI.putExtra("redirect_activity_shower", "true");
                                rI.putExtra("__nordalia", "false");
                                rI.putExtra("__push_body", bundle);
                                rI.putExtra("custom_rich_ringtone",false);
                                PendingIntent pActionIntent1 = PendingIntent.getActivity(context, rannum2 + i + 33, rI, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                                remoteViews.setInt(buttons[jaSBTS.length() - 1][i], "setTextColor", Color.parseColor(color));
                                setTextColorForMode(remoteViews, buttons[jaSBTS.length() - 1][i], 1, color);
                                remoteViews.setTextViewText(buttons[jaSBTS.length() - 1][i], title1);
                                remoteViews.setOnClickPendingIntent(buttons[jaSBTS.length() - 1][i], pActionIntent1);
                            }
                        }
                    }
                }
            } catch (JSONException e1) {
                TargetActClient.logE(context, "JSONException:", "eror parsing", e1);
                return;
            }

            // Tapping the image or its caption opens GcmActivityShower for the current index with
            // __nordalia "false".
            Intent resultIntent = new Intent(context, GcmActivityShower.class);
            resultIntent.putExtra("activity", activity);
            resultIntent.putExtra("__run_id", runId);
            resultIntent.putExtra("__trace_id", trace_id);
            resultIntent.putExtra("__push_tag", push_tag);
            resultIntent.putExtra("trig_id", trigId);
            resultIntent.putExtra("typeofaction", typeofaction);
            resultIntent.putExtra("carouselInfo", carouselInfo);
            resultIntent.putExtra("selectedImage", String.valueOf(Integer.valueOf(selectedImage) % arrayLength));
            resultIntent.putExtra("redirect_activity_shower", "true");
            resultIntent.putExtra("__nordalia", "false");
            resultIntent.putExtra("__push_body", bundle);
            resultIntent.putExtra("custom_rich_ringtone",false);

            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, rannum2 + 44, resultIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(ResIds.sliderImage, resultPendingIntent);
            remoteViews.setOnClickPendingIntent(ResIds.sliderCaption, resultPendingIntent);

            // Tapping the preview opens GcmActivityShower for the next index, and this intent
            // carries __nordalia "true".
            Intent resultIntent2 = new Intent(context, GcmActivityShower.class);
            resultIntent2.putExtra("activity", activity);
            resultIntent2.putExtra("__run_id", runId);
            resultIntent2.putExtra("__trace_id", trace_id);
            resultIntent2.putExtra("__push_tag", push_tag);
            resultIntent2.putExtra("trig_id", trigId);
            resultIntent2.putExtra("typeofaction", typeofaction);
            resultIntent2.putExtra("carouselInfo", carouselInfo);
            resultIntent2.putExtra("selectedImage", String.valueOf((Integer.valueOf(selectedImage) + 1) % arrayLength));
            resultIntent2.putExtra("redirect_activity_shower", "true");
            resultIntent2.putExtra("__nordalia", "true");
            resultIntent2.putExtra("__push_body", bundle);
            resultIntent2.putExtra("custom_rich_ringtone",false);

            PendingIntent resultPendingIntent2 = PendingIntent.getActivity(context, rannum2 + 1, resultIntent2, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(ResIds.sliderNextImage, resultPendingIntent2);
            remoteViews.setOnClickPendingIntent(ResIds.sliderNextCaption, resultPendingIntent2);

            remoteViews.setImageViewResource(ResIds.previousButton, DrawableIds.previousArrow);
            remoteViews.setImageViewResource(ResIds.nextButton , DrawableIds.nextArrow);

            // This broadcast is bound to nextButton below and carries the following index: with 3
            // images, selected 2 gives "0". imageSwitch "true" makes a render from such a bundle
            // skip receipt and allow cache reuse.
            Intent prevButtonIntent = new Intent(context, RichPushActionReceiver.class);
            prevButtonIntent.putExtra("trig_id", trigId);
            prevButtonIntent.putExtra("type", "carousel");
            prevButtonIntent.putExtra("__run_id", runId);
            prevButtonIntent.putExtra("__trace_id", trace_id);
            prevButtonIntent.putExtra("__push_tag", push_tag);
            prevButtonIntent.putExtra("carousel_type", "slider");
            prevButtonIntent.putExtra("__nordalia", "true");
            prevButtonIntent.putExtra("imageSwitch", "true");
            prevButtonIntent.putExtra("carouselInfo", carouselInfo);
            prevButtonIntent.putExtra("custom_rich_ringtone",false);
            prevButtonIntent.putExtra("selectedImage", String.valueOf((Integer.valueOf(selectedImage) + 1) % arrayLength));
            PendingIntent prevPendingIntent = PendingIntent.getBroadcast(context, rannum2 + 2, prevButtonIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            remoteViews.setOnClickPendingIntent(ResIds.nextButton, prevPendingIntent);

            // Bound to previousButton, this broadcast carries the previous index, wrapping from 0
            // to arrayLength - 1; with 3 images, selected 0 gives "2".
            Intent nextButtonIntent = new Intent(context, RichPushActionReceiver.class);
            nextButtonIntent.putExtra("trig_id", trigId);
            nextButtonIntent.putExtra("type", "carousel");
            nextButtonIntent.putExtra("carousel_type", "slider");
            nextButtonIntent.putExtra("__nordalia", "true");
            nextButtonIntent.putExtra("__run_id", run_id);
            nextButtonIntent.putExtra("__trace_id", trace_id);
            nextButtonIntent.putExtra("__push_tag", push_tag);
            nextButtonIntent.putExtra("imageSwitch", "true");
            nextButtonIntent.putExtra("carouselInfo", carouselInfo);
            nextButtonIntent.putExtra("custom_rich_ringtone",false);
            nextButtonIntent.putExtra("selectedImage", String.valueOf(Integer.valueOf(selectedImage) <= 0 ? arrayLength - 1 : Integer.valueOf(selectedImage) - 1));
            PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context, rannum2 + 3, nextButtonIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            remoteViews.setOnClickPendingIntent(ResIds.previousButton, nextPendingIntent);

            int resIcon = getNotifIconId(icon);
            int si = getSmallIconId(sIcon);
            remoteViews.setImageViewBitmap(ResIds.headerIcon, BitmapFactory.decodeResource(context.getResources(), resIcon));

            // The content tap for the whole notification opens GcmActivityShower for the current
            // index; unlike the image tap it carries no carouselInfo.
            Intent resultIntent1 = new Intent(context, GcmActivityShower.class);
            resultIntent1.putExtra("activity", activity);
            resultIntent1.putExtra("__run_id", runId);
            resultIntent1.putExtra("__trace_id", trace_id);
            resultIntent1.putExtra("__push_tag", push_tag);
            resultIntent1.putExtra("trig_id", trigId);
            resultIntent1.putExtra("typeofaction", typeofaction);
            resultIntent1.putExtra("selectedImage", String.valueOf(Integer.valueOf(selectedImage) % arrayLength));
            resultIntent1.putExtra("redirect_activity_shower", "true");
            resultIntent1.putExtra("__nordalia", "false");
            resultIntent1.putExtra("__push_body", bundle);
            resultIntent1.putExtra("custom_rich_ringtone",false);

            PendingIntent resultPendingIntent1 = PendingIntent.getActivity(context, rannum2 + 55,
                    resultIntent1, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // Below O the ringtone plays only when canRingCustom is true, so renders built from
            // this method's intents stay silent; the slider layout goes in as bigContentView on
            // the built Notification.
            if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                notificationBuilder = new NotificationCompat.Builder(context)
                        .setContentTitle((titleSpanned != null ? titleSpanned : title))
                        .setContentText((msgSpanned != null ? msgSpanned : msg))
                        .setSmallIcon(si)
                        .setSound(canRingCustom ? getRingtoneUri(bundle) : null)
                        .setColor(Color.parseColor(color))
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), resIcon))
                ;
                notificationBuilder.setContentIntent(resultPendingIntent1);
                Notification notification = notificationBuilder.build();
                notification.bigContentView = remoteViews;
                notificationManager.notify(push_tag, Integer.parseInt(runId), notification);
            } else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // From O on the slider layout goes in through setCustomBigContentView, and the
                // channel comes from createChannel with canRingCustom.
                String channelId = createChannel(bundle, getRingtoneUri(bundle), canRingCustom);
                notificationBuilder = new NotificationCompat.Builder(context, channelId)
                                        .setContentTitle((titleSpanned != null ? titleSpanned : title))
                                        .setContentText((msgSpanned != null ? msgSpanned : msg))
                                        .setSmallIcon(si)
                                        .setColor(Color.parseColor(color))
                                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), resIcon));
                notificationBuilder.setContentIntent(resultPendingIntent1);
                notificationBuilder.setCustomBigContentView(remoteViews);
                Notification notification = notificationBuilder.build();
                notificationManager.notify(push_tag, Integer.parseInt(runId), notification);
            }
        } catch (JSONException e2) {
            // Only JSON errors end up here, and they are just logged; other exceptions, such as a
            // non-numeric selectedImage, reach handlePush.
            TargetActClient.logE(context, "JSONException:", "eror parsing", e2);
        }
    }

    /**
     * This is the entry point for every push bundle. Only bundles whose __nordalia is "true" (any
     * case) are handled; others are logged and dropped. The checks run in a fixed order and the
     * first match returns: animation stop, carousel, slider, GIF, banner or animated banner,
     * custom, and finally the default image push. Any exception from the show methods ends in
     * reportError, with "???" as the trigger id when the bundle has none.
     */
    public void handlePush(Bundle bundle) {
        try {
            // The comparison ignores case, so "TRUE" is handled too.
            String isNordalia = bundle.getString("__nordalia");
            if (isNordalia != null && bundle.getString("__nordalia").equalsIgnoreCase("true")) {
                // The run id doubles as the notification id, so pushes without one share id 0 and
                // a later one with the same tag replaces an earlier one.
                if (!bundle.containsKey("__run_id")) {
                    bundle.putString("__run_id", "0");
                }
                // Every key and value is logged through logD before routing.
                for (String key : bundle.keySet()) {
                    TargetActClient.logD(context, "Bundle Debug", key + " = \"" + bundle.get(key) + "\"");
                }
                // The animated banner's delete intent carries __stopAnimation "true" with
                // __nordalia "true"; a bundle with that key only stops the banner task and shows
                // nothing.
                if(bundle.getString("__stopAnimation") != null) {
                    cancelAnimatedBanner();
                    return;
                }
                // carousel_type "carousel" and "slider" pick the two image-switching layouts; any
                // other value falls through to the type checks.
                if (bundle.getString("carousel_type") != null) {
                    if (bundle.getString("carousel_type").equals("carousel")) {
                        showCarouselPush(bundle, bundle.getString("trig_id"), bundle.getString("carouselInfo"));
                        return;
                    }
                }
                if (bundle.getString("carousel_type") != null) {
                    if (bundle.getString("carousel_type").equals("slider")) {
                        showSliderPush(bundle, bundle.getString("trig_id"), bundle.getString("carouselInfo"));
                        return;
                    }
                }
                // The GIF path needs both type "image" and image_type "gif"; banner and
                // animated_banner share the next path.
                if (bundle.getString("type") != null) {
                    if (bundle.getString("type").equals("image") && (bundle.getString("image_type") != null && bundle.getString("image_type").equals("gif"))) {
                        showGifPush(bundle, bundle.getString("trig_id"), bundle.getString("bigimg"), bundle.getString("activity"), bundle.getString("kvs"), bundle.getString("typeofaction"));
                        return;
                    }
                }
                if (bundle.getString("type") != null) {
                    if (bundle.getString("type").equals("image") && bundle.getString("image_type") != null && (bundle.getString("image_type").equals("banner") || bundle.getString("image_type").equals("animated_banner"))) {
                        showBannerPush(bundle, bundle.getString("trig_id"), bundle.getString("bigimg"), bundle.getString("activity"), bundle.getString("kvs"), bundle.getString("typeofaction"));
                        return;
                    }
                }
                // isCustom may arrive as the int 1 or as a string equal to "true" in any case.
                // getString on an Integer value returns null, and "true".equalsIgnoreCase(null) is
                // false, so the string test cannot throw.
                if (bundle.containsKey("isCustom") && ((bundle.get("isCustom") instanceof Integer && bundle.getInt("isCustom") == 1) || "true".equalsIgnoreCase(bundle.getString("isCustom")))) {
                    // Custom pushes take their color from custom_si_color and their text from
                    // "message".
                    showCustomPush(bundle.getString("title"), bundle.getString("message"), bundle.getString("bigimg"), bundle.getString("icon"), bundle.getString("sicon"), bundle.getString("custom_si_color"), bundle.getString("activity"), bundle.getString("kvs"), bundle.getString("trig_id"), bundle.getString("typeofaction"), bundle.getString("is_silent"), bundle.getString("__run_id"), bundle.getString("__push_tag"), bundle.getString("__trace_id"), bundle);
                    return;
                }
                // Plain image pushes read the remaining keys straight from the bundle; any of them
                // may be null, and showImagePush treats a null bigimg as no picture.
                String title = bundle.getString("title");
                String msg = bundle.getString("message");
                String bigImageUrl = bundle.getString("bigimg");
                String icon = bundle.getString("icon");
                String sicon = bundle.getString("sicon");
                String color = bundle.getString("si_color");
                String activity = bundle.getString("activity");
                String kvs = bundle.getString("kvs");
                String trigId = bundle.getString("trig_id");
                String typeofaction = bundle.getString("typeofaction");
                String silent = bundle.getString("is_silent");
                String run_id = bundle.getString("__run_id");
                String push_tag = bundle.getString("__push_tag");
                String trace_id = bundle.getString("__trace_id");
                showImagePush(title, msg, bigImageUrl, icon, sicon, color, activity, kvs, trigId, typeofaction, silent, run_id, push_tag, trace_id, bundle);
            } else {
                // Bundles without __nordalia "true" are only logged key by key; this method does
                // nothing else with them.
                Log.i("ZentroClient", "Not a zentro push not handling it");
                for (String key : bundle.keySet()) {
                    TargetActClient.logD(context, "Bundle Debug", key + " = \"" + bundle.get(key) + "\"");
                }
                return;
            }
        } catch (Exception e) {
            // Any exception from routing or rendering, such as a bad color or run id, is turned
            // into an error event instead of leaving this method.
            String trigId = bundle.getString("trig_id");
            reportError(bundle, e, "^push recved error - "+ (trigId==null?"???":trigId));
            return;
        }
    }

    /**
     * Plays the GIF once in the background. For each frame it sleeps that frame's delay, then
     * reposts the notification with the frame. It stops early once listenerReady is true. At the
     * end it shows the play icon again and reposts the last frame, or cancels the notification if
     * it was dismissed.
     */
    private class GifAnimationTask extends AsyncTask<Void, Void, Void> {
        private FrameAnimator frames;
        private RemoteViews views;
        private String tag;
        private String runId;

        /**
         * Keeps the views and frames of the render that started it, but reposts with the outer
         * instance's notificationBuilder and notificationManager.
         */
        private GifAnimationTask(RemoteViews views, FrameAnimator frames, String tag, String run_id) {
            this.views = views;
            this.frames = frames;
            this.tag = tag;
            this.runId = run_id;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The hidden play icon shows with the first frame repost.
            views.setViewVisibility(ResIds.gifPlayIcon, View.INVISIBLE);
            Notification n = null;
            // listenerReady is checked before every frame, so a dismissal stops playback within one
            // frame delay.
            for (int i = 0; i < frames.getFrameCount() && !TargetActClient.getInstance().listenerReady; i++) {
                // Each frame waits its own delay before it is shown; an interrupt only cuts that
                // wait short.
                int duration = frames.getDelay(i);
                try {
                    Thread.sleep(duration);
                } catch (InterruptedException e) {
                }
                frames.advance();
                Bitmap hydImg = frames.getNextFrame();
                views.setImageViewBitmap(ResIds.gifImage, hydImg);
                // Clearing the builder sound keeps below-O reposts from playing the ringtone again
                // for every frame.
                notificationBuilder.setSound((Uri) null);
                n = notificationBuilder.build();
                n.bigContentView = views;
                // Each frame reposts under the same tag and id, replacing the notification in
                // place.
                notificationManager.notify(tag, Integer.parseInt(runId), n);
            }
            // After the loop the play icon is restored so playback can be started again.
            views.setViewVisibility(ResIds.gifPlayIcon, View.VISIBLE);
            views.setImageViewResource(ResIds.gifPlayIcon, DrawableIds.playIcon);
            // A finished run reposts the last frame with the icon; if listenerReady turned true
            // the notification is cancelled instead. With zero frames and listenerReady false
            // nothing is reposted.
            if (n != null && !TargetActClient.getInstance().listenerReady) {
                notificationManager.notify(tag, Integer.parseInt(runId), n);
            } else if (TargetActClient.getInstance().listenerReady) {
                notificationManager.cancel(tag, Integer.parseInt(runId));
            }
            return null;
        }
    }

    /**
     * Holds only the most recent banner task; showBannerPush overwrites it without stopping a task
     * still running, so cancelAnimatedBanner reaches only the latest one.
     */
    private static AnimatedBannerTask animatedBannerTask = null;

    /**
     * Sets the flag and drops the reference; the task sees the flag after its current frame delay,
     * leaves its loop and cancels its notification.
     */
    private static void cancelAnimatedBanner () {
        if (animatedBannerTask != null) {
            animatedBannerTask.setCancelled(true);
        }
        animatedBannerTask = null;
    }

    /**
     * Plays the banner frames over and over, reposting the banner notification for each frame; it
     * ends only through setCancelled and then removes the notification.
     */
    private class AnimatedBannerTask extends AsyncTask<Void, Void, Void> {
        private FrameAnimator frames;
        private RemoteViews views;
        private String tag;
        private String notId;
        /**
         * volatile so that a flag set from handlePush's thread is seen by the background thread.
         */
        private volatile boolean cancelled = false;

        private AnimatedBannerTask (RemoteViews views, FrameAnimator frames, String tag, String notId) {
            this.views = views;
            this.frames = frames;
            this.tag = tag;
            this.notId = notId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The outer loop replays the frames after each pass until the flag is set.
            for (;;) {
                for (int i = 0; i < frames.getFrameCount(); i++) {
                    int duration = frames.getDelay(i);
                    try {
                        Thread.sleep(duration);
                    } catch (InterruptedException e) {
                    }
                    // The flag is checked after every sleep, so a stop takes effect within one
                    // frame delay and no further frame is posted.
                    if (cancelled)
                        break;
                    frames.advance();
                    Bitmap hydImg = frames.getNextFrame();
                    views.setImageViewBitmap(ResIds.bannerImage, hydImg);
                    // Clearing the sound keeps the looping frames silent below O, as in
                    // GifAnimationTask.
                    notificationBuilder.setSound((Uri) null);
                    Notification n = notificationBuilder.build();
                    n.bigContentView = views;
                    notificationManager.notify(tag, Integer.parseInt(notId), n);
                }
                if (cancelled)
                    break;
            }
            // The notification is removed when the animation stops, including when the stop came
            // from dismissing it.
            notificationManager.cancel(tag, Integer.parseInt(notId));
            return null;
        }

        public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
    }

    /**
     * Renders banner pushes with one still image and animated_banner pushes whose frames
     * AnimatedBannerTask replays, using the banner layout as both collapsed and expanded view. The
     * receipt event is sent on every call. The image bytes come from the static cache shared with
     * showGifPush and are downloaded only when it is empty or holds a different URL.
     */
    private void showBannerPush(Bundle bundle , String trigId, String bigImageUrl, String activity, String kvs, String typeofaction) {
        JSONObject jsonObject = new JSONObject();
        String run_id= bundle.getString("__run_id");
        String trace_id= bundle.getString("__trace_id");
        String push_tag = bundle.getString("__push_tag");
        String icon = bundle.getString("icon");
        String sIcon = bundle.getString("sicon");
        // Normalized first so the same value goes into the content intent, the button intents and
        // the button colors.
        String color = bundle.getString("si_color");

        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if(color != null && !color.isEmpty()) {
            if(!color.startsWith("#")){
                color= "#"+color.trim();
            }
        } else {
            color = getMetaDataOrDefault(context, "NORDALIA_DEFAULT_SMALL_ICON_COLOR", "#EF0707");
        }
        try {
            jsonObject.put("trace_id", trace_id);
            jsonObject.put("device", this.getDeviceType(bundle));
            jsonObject.put("device_make", Build.MANUFACTURER);
            jsonObject.put("device_model", Build.MODEL);
            boolean notificationEnable = this.isChannelEnabled(context, getChannelId(bundle));
            if (!notificationEnable) {
                jsonObject.put("blocked", "true");
            }
            if(!run_id.equals("0")){
                jsonObject.put("run_id", run_id);
            } else {
                jsonObject.put("-", "-");
            }
        } catch (JSONException e) {}
        // As in showGifPush, a GamoogaException from initialization also skips the receipt event.
        if (!TargetActClient.getInstance().isInitialized()) {
            try {
                TargetActClient.getInstance().initializeWithRetry(context, false);
                TargetActClient.getInstance().pushEvent("^push recved - "+trigId, jsonObject);
            } catch (GamoogaException e) {}
        } else {
            TargetActClient.getInstance().pushEvent("^push recved - "+trigId, jsonObject);
        }

        boolean flag = isVisitorMatching(context,bundle);
        if(flag) {
            // Reuse the downloaded image unless a different URL arrives
            if(bigImageBytes == null || (PushNotificationHandler.bigImageUrl != null && !PushNotificationHandler.bigImageUrl.equals(bigImageUrl))) {
                if(bigImageUrl == null ||  bigImageUrl.equals("")) return;
                PushNotificationHandler.bigImageUrl = bigImageUrl;
                try {
                    URL url = new URL(bigImageUrl);
                    InputStream inputStream = url.openStream();
                    try {
                        bigImageBytes = readStream(inputStream);
                    } finally {
                        inputStream.close();
                    }
                } catch (MalformedURLException e) {
                    TargetActClient.logE(context, "ZentroClient", "Unable to open URL, MalformedURL", e);
                    try {jsonObject.put("error" , "MalformedURL");} catch (JSONException je) {};
                    TargetActClient.getInstance().pushEvent("^push recved error - " + trigId, jsonObject);
                    return;
                } catch (IOException e) {
                    TargetActClient.logE(context, "ZentroClient", "Unable to load URL, IOException", e);
                    try { jsonObject.put("error" , "IOException");} catch (JSONException je) {};
                    TargetActClient.getInstance().pushEvent("^push recved error - " + trigId, jsonObject);
                    return;
                }
            }
        } else {
            try { jsonObject.put("error" , "Visitor Id or Unique Id is not matching"); } catch (JSONException je) {};
            TargetActClient.getInstance().pushEvent("^push recved error - " + trigId, jsonObject);
            return;
        }

        Intent resultIntent = new Intent(context, GcmActivityShower.class);
        resultIntent.putExtra("activity", activity);
        resultIntent.putExtra("__run_id", run_id);
        resultIntent.putExtra("__trace_id", trace_id);
        resultIntent.putExtra("__push_tag", push_tag);
        resultIntent.putExtra("kvs", kvs);
        resultIntent.putExtra("trig_id", trigId);
        resultIntent.putExtra("typeofaction", typeofaction);
        // The content tap carries the resolved si color, and animated_banner "true" for animated
        // banners.
        resultIntent.putExtra("si_color", color);
        resultIntent.putExtra("__push_body", bundle);

        // image_type is non-null here because handlePush routed the bundle on banner or
        // animated_banner.
        if (bundle.getString("image_type").equals("animated_banner")) {
            resultIntent.putExtra("animated_banner", "true");
        }

        // The content tap uses offset 99 and the buttons i + 111, keeping their codes apart within
        // one render.
        int rannum2 = (int) System.currentTimeMillis();
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, rannum2+99, resultIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        int resIcon = getNotifIconId(icon);
        int si = getSmallIconId(sIcon);

        // No title, text or color is set on the builder; the banner layout carries the visible
        // content. Below O the ringtone is set unconditionally here.
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(si)
                    .setSound(getRingtoneUri(bundle))
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), resIcon));
        } else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // canRingCustom is the literal true for banners, so the channel id comes from
            // getChannelId.
            String channelId = createChannel(bundle, getRingtoneUri(bundle), true);
            notificationBuilder = new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(si)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), resIcon));
        }

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), RemoteLayouts.banner);
        try {
            // Every button row starts hidden, so a banner without action_buttons shows none.
            remoteViews.setViewVisibility(ResIds.bannerActions, View.GONE);  // action button container
            remoteViews.setViewVisibility(ResIds.bannerActionsOne , View.GONE);  // button1
            remoteViews.setViewVisibility(ResIds.bannerActionsTwo, View.GONE);   // button2
            remoteViews.setViewVisibility(ResIds.bannerActionsThree, View.GONE);    // button3

            // Only null is skipped; an empty or invalid string throws JSONException, which is
            // logged and ends the method with nothing posted.
            if(bundle.getString("action_buttons") != null) {
                String jActionBtns=bundle.getString("action_buttons");
                JSONArray jsonArray = new JSONArray(jActionBtns);
                if (jsonArray.length() > 0) {
                    remoteViews.setViewVisibility(ResIds.bannerActions, View.VISIBLE);
                    if(jsonArray.length() == 1){
                        remoteViews.setViewVisibility(ResIds.bannerActionsOne , View.VISIBLE);
                    } else if (jsonArray.length() == 2) {
                        remoteViews.setViewVisibility(ResIds.bannerActionsTwo , View.VISIBLE);
                    } else if (jsonArray.length() == 3) {
                        remoteViews.setViewVisibility(ResIds.bannerActionsThree , View.VISIBLE);
                    }
                    int[][] buttons = new int[][]{
                            {ResIds.oneButtonFirst, 0, 0},
                            {ResIds.twoButtonsFirst, ResIds.twoButtonsSecond, 0},
                            { ResIds.threeButtonsFirst, ResIds.threeButtonsSecond, ResIds.threeButtonsThird  },
                    };

                    int rannum = (int) System.currentTimeMillis();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jActionObj = jsonArray.getJSONObject(i);
                        Intent rI = new Intent(context, GcmActivityShower.class);
                        rI.putExtras(putActionExtras(jActionObj, rI));
                        String title = rI.getStringExtra("title");
                        rI.putExtra("__run_id", run_id);
                        rI.putExtra("__trace_id", trace_id);
                        rI.putExtra("__push_tag", push_tag);
                        rI.putExtra("kvs", jActionObj.has("kvs") ? jActionObj.getString("kvs") : kvs);
                        rI.putExtra("trig_id", trigId);
                        rI.putExtra("si_color", color);
                        rI.putExtra("__push_body", bundle);
                        PendingIntent pActionIntent =
                                PendingIntent.getActivity(context,
                                        rannum + i + 111,
                                        rI, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                        // Button text is recolored only in dark mode; in light mode it keeps the
                        // layout's color, since no si color is set on it first here.
                        setTextColorForMode(remoteViews, buttons[jsonArray.length() - 1][i], 1, color);
                        remoteViews.setTextViewText( buttons[jsonArray.length() - 1][i], title );
                        remoteViews.setOnClickPendingIntent(buttons[jsonArray.length() - 1][i], pActionIntent);
                    }
                }
            }
        } catch (JSONException e) {
            TargetActClient.logE(context, "JSONException:", "eror parsing", e);
            return;
        }

        // The first frame is shown right away; the task then reposts frame by frame on a pool
        // thread.
        if (bundle.getString("image_type").equals("animated_banner")) {
            FrameAnimator fAnim = new FrameAnimator();
            fAnim.read(bigImageBytes);
            fAnim.advance();
            Bitmap hydImg = fAnim.getNextFrame();
            remoteViews.setImageViewBitmap(ResIds.bannerImage, hydImg);

            animatedBannerTask = new AnimatedBannerTask(remoteViews, fAnim, push_tag, run_id);
            // The task never ends by itself, so it gets a pool thread: on the serial executor it
            // would hold back every later task, RichPushActionReceiver's among them.
            animatedBannerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // Dismissing the notification sends a push that stops the animation
            Intent deIntent = new Intent(context, RichPushActionReceiver.class);
            // A bundle with these extras passes handlePush's __nordalia check and stops at its
            // __stopAnimation branch.
            deIntent.putExtra("__nordalia", "true");
            deIntent.putExtra("__stopAnimation", "true");
            deIntent.putExtra("__run_id", run_id);
            deIntent.putExtra("__trace_id", trace_id);
            deIntent.putExtra("__push_tag", push_tag);

            // Every banner uses request code 0 for its delete intent. The target and extras keys
            // are the same each time, so with FLAG_UPDATE_CURRENT the latest banner's run id and
            // tag replace those of any earlier banner's delete intent.
            PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, 0, deIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setDeleteIntent(deletePendingIntent);
        } else {
            // A still banner decodes the cached bytes once; bytes that do not decode give a null
            // bitmap and an empty image view.
            Bitmap bmp = BitmapFactory.decodeByteArray(bigImageBytes, 0, bigImageBytes.length);
            remoteViews.setImageViewBitmap(ResIds.bannerImage, bmp);
        }

        // The image view and the notification body share one content intent.
        remoteViews.setOnClickPendingIntent(ResIds.bannerImage, resultPendingIntent);
        notificationBuilder.setContentIntent(resultPendingIntent);
        // The same RemoteViews serves as collapsed view here and as expanded view through the
        // field set below.
        notificationBuilder.setCustomContentView(remoteViews);
        Notification notification = notificationBuilder.build();
        notification.bigContentView = remoteViews;
        notificationManager.notify(push_tag, Integer.parseInt(run_id), notification);
    }

    /**
     * Renders the carousel layout: the selected image between its previous and next neighbours, a
     * caption for the selected item, arrows and optional buttons, read from carouselInfo as in
     * showSliderPush. Here icon, sicon, title and msg are required in the same parse, and every
     * data item must have a title key, even an empty one. Arrow and neighbour taps broadcast the
     * new selectedImage with imageSwitch so a render can reuse cached bitmaps.
     */
    private void showCarouselPush(Bundle bundle, String trigId, String carouselInfo) {
        JSONObject jsonObject = new JSONObject();
        String run_id= bundle.getString("__run_id");
        String trace_id= bundle.getString("__trace_id");
        String push_tag= bundle.getString("__push_tag");
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Only bundles without imageSwitch report receipt, as in the slider.
        if (bundle.getString("imageSwitch") == null) {
            try {
                jsonObject.put("trace_id", trace_id);
                jsonObject.put("device", this.getDeviceType(bundle));
                jsonObject.put("device_make", Build.MANUFACTURER);
                jsonObject.put("device_model", Build.MODEL);
                boolean notificationEnable = this.isChannelEnabled(context, getChannelId(bundle));
                if (!notificationEnable) {
                    jsonObject.put("blocked", "true");
                }

                if(!run_id.equals("0")){
                    jsonObject.put("run_id", run_id);
                } else {
                    jsonObject.put("-", "-");
                }
            } catch (JSONException e) {}
            if (!TargetActClient.getInstance().isInitialized()) {
                try {
                    TargetActClient.getInstance().initializeWithRetry(context, false);
                    TargetActClient.getInstance().pushEvent("^push recved - " + trigId, jsonObject);
                } catch (GamoogaException e) {}
            } else {
                TargetActClient.getInstance().pushEvent("^push recved - " + trigId, jsonObject);
            }
        }

        boolean flag = isVisitorMatching(context, bundle);
        if(!flag) {
            try { jsonObject.put("error" , "Visitor Id or Unique Id is not matching"); } catch (JSONException je) {};
            TargetActClient.getInstance().pushEvent("^push recved error - " + trigId, jsonObject);
            return;
        }

        String color;
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), RemoteLayouts.carousel);
        long timestamp = System.currentTimeMillis();
        try {
            JSONObject object = new JSONObject(carouselInfo);
            String activity = object.getString("activity");
            JSONArray jsonArray = object.getJSONArray("data");
            int arrayLength = jsonArray.length();
            // selectedImage defaults to "0"; it is passed on unchanged to the content and image
            // tap intents, while the arrows compute the neighbours.
            String selectedImage = bundle.getString("selectedImage");
            int rannum2 = (int) timestamp;
            boolean canRingCustom = bundle.getBoolean("custom_rich_ringtone",true);

            if (selectedImage == null) {
                selectedImage = "0";
            }

            String typeofaction = object.getString("typeofaction");
            // A missing value throws JSONException to the outer catch, which logs it and posts
            // nothing.
            String icon = object.getString("icon");
            String sIcon = object.getString("sicon");
            String title = object.getString("title");
            String msg = object.getString("msg");

            if(object.has("si_color")) {
                color = object.getString("si_color");
                if (color != null && !color.isEmpty()) {
                    if (!color.startsWith("#")) {
                        color = "#" + color.trim();
                    }
                } else {
                    color = getMetaDataOrDefault(context, "NORDALIA_DEFAULT_SMALL_ICON_COLOR", "#EF0707");
                }
            } else {
                color = getMetaDataOrDefault(context, "NORDALIA_DEFAULT_SMALL_ICON_COLOR", "#EF0707");
            }

            Spanned titleSpanned = null;
            Spanned msgSpanned = null;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                if (object.has("title_html")
                        && (object.getString("title_html") != null &&
                        !object.getString("title_html").equalsIgnoreCase(""))) {
                    titleSpanned = Html.fromHtml(object.getString("title_html"));
                }
                if (object.has("message_html")
                        && (object.getString("message_html") != null &&
                        !object.getString("message_html").equalsIgnoreCase(""))) {
                    msgSpanned = Html.fromHtml(object.getString("message_html"));
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (object.has("title_html")
                        && (object.getString("title_html") != null &&
                        !object.getString("title_html").equalsIgnoreCase(""))) {
                    titleSpanned = Html.fromHtml(object.getString("title_html"), Html.FROM_HTML_MODE_LEGACY);
                }
                if (object.has("message_html")
                        && (object.getString("message_html") != null &&
                        !object.getString("message_html").equalsIgnoreCase(""))) {
                    msgSpanned = Html.fromHtml(object.getString("message_html"), Html.FROM_HTML_MODE_LEGACY);
                }
            }
            // Set when any data item has a non-empty title; it picks between the captioned and the
            // caption-less layout.
            boolean showTitle = false;

            // Images are cached per trace id so switching images does not download them again
            if (bundle.getString("imageSwitch") == null ||
                    (bitmapCache == null || bitmapCache.get(trace_id) == null || bitmapCache.get(trace_id)[0] == null)) {
                carouselBitmaps = new Bitmap[arrayLength];
                Long totalBmp = 0l;
                for (int i = 0; i < arrayLength; i++) {
                    JSONObject obj1 = jsonArray.getJSONObject(i);
                    String bigImageUrl = obj1.getString("url");
                    try {
                        URL url = new URL(bigImageUrl);
                        InputStream in = url.openStream();
                        carouselBitmaps[i] = BitmapFactory.decodeStream(in);
                        in.close();
                        // Data that does not decode takes the imagePlaceholder path, as in the
                        // slider.
                        if (carouselBitmaps[i] == null) throw new IOException("Not an image: " + bigImageUrl);
                        totalBmp += carouselBitmaps[i].getByteCount();
                    } catch (MalformedURLException e) {
                        TargetActClient.logE(context, "ZentroClient", "Unable to open URL, MalformedURL", e);
                        try { jsonObject.put("error" , "MalformedURL"); } catch (JSONException je) {};
                        TargetActClient.getInstance().pushEvent("^push recved error - " + trigId, jsonObject);
                        carouselBitmaps[i] = BitmapFactory.decodeResource(context.getResources(), DrawableIds.imagePlaceholder);
                    } catch (IOException e) {
                        TargetActClient.logE(context, "ZentroClient", "Unable to load URL, IOException", e);
                        try { jsonObject.put("error" , "IOException"); } catch (JSONException je) {};
                        TargetActClient.getInstance().pushEvent("^push recved error - " + trigId, jsonObject);
                        carouselBitmaps[i] = BitmapFactory.decodeResource(context.getResources(), DrawableIds.imagePlaceholder);
                    }
                    // getString throws when an item has no title key, which ends the method
                    // through the outer catch; a title counts only when non-empty.
                    if (obj1.getString("title") != null && !obj1.getString("title").isEmpty()) {
                        showTitle = true;
                    }
                }
                // Same 4500000 byte threshold and scaling as the slider.
                if (totalBmp > 4500000) {
                    carouselBitmaps = scaleBitmaps(carouselBitmaps);
                }
                bitmapCache.put(trace_id, carouselBitmaps);
            } else {
                // Renders that reuse the cache still scan the titles so the caption choice matches
                // the first render.
                for (int i = 0; i < arrayLength; i++) {
                    JSONObject obj1 = jsonArray.getJSONObject(i);
                    if (obj1.getString("title") != null && !obj1.getString("title").isEmpty()) {
                        showTitle = true;
                    }
                }
            }

            if(showTitle){
                remoteViews.setViewVisibility(ResIds.carouselCaption, View.VISIBLE);
                remoteViews.setViewVisibility(ResIds.carouselNoCaption, View.GONE);
            } else {
                remoteViews.setViewVisibility(ResIds.carouselCaption, View.GONE);
                remoteViews.setViewVisibility(ResIds.carouselNoCaption, View.VISIBLE);
            }

            setBackgroundColorForMode(remoteViews, ResIds.carouselBackground, Color.parseColor("#FFFFFF"), Color.parseColor("#000000"));
            remoteViews.setViewVisibility(ResIds.actionButtons, View.GONE);  /// action button container
            remoteViews.setViewVisibility(ResIds.actionButton1 , View.GONE);  /// button1
            remoteViews.setViewVisibility(ResIds.actionButton2, View.GONE); /// button2
            remoteViews.setViewVisibility(ResIds.actionButton3, View.GONE); /// button3

            // Neighbours wrap at both ends: with 5 images and selected 0, next is 1 and previous
            // is 4; with selected 4, next is 0 and previous is 3.
            int firstVisibleImage = Integer.valueOf(selectedImage);
            int nextVisibleImage = (firstVisibleImage + 1) % arrayLength;
            int previousVisibleImage = (firstVisibleImage > 0)? firstVisibleImage - 1 : arrayLength - 1;

            // All three image views read from the cache entry for this trace id.
            remoteViews.setImageViewBitmap(ResIds.carouselImage, bitmapCache.get(trace_id)[firstVisibleImage]);
            remoteViews.setImageViewBitmap(ResIds.carouselNextImage, bitmapCache.get(trace_id)[nextVisibleImage]);
            remoteViews.setImageViewBitmap(ResIds.carouselPreviousImage, bitmapCache.get(trace_id)[previousVisibleImage]);

            JSONObject selectedObj = jsonArray.getJSONObject(Integer.valueOf(selectedImage));

            remoteViews.setTextViewText(ResIds.headerTitle, titleSpanned != null ? titleSpanned : object.getString("title"));
            setTextColorForMode(remoteViews, ResIds.headerTitle, 1, color);

            if (object.has("title_open")) {
                setTextColorForMode(remoteViews, ResIds.openTitle, 2, color);
                remoteViews.setViewVisibility(ResIds.openTitle, View.VISIBLE);
                remoteViews.setTextViewText(ResIds.openTitle, object.getString("title_open"));
            } else {
                remoteViews.setViewVisibility(ResIds.openTitle, View.GONE);
            }

            // Title and subtitle are shown only when present and non-blank after trimming.
            if (selectedObj.has("title")
                    && !selectedObj.getString("title").toString().trim().equalsIgnoreCase("")) {
                setTextColorForMode(remoteViews, ResIds.title, 1, color);
                remoteViews.setViewVisibility(ResIds.title, View.VISIBLE);
                remoteViews.setTextViewText(ResIds.title, selectedObj.getString("title"));
            } else {
                remoteViews.setViewVisibility(ResIds.title, View.GONE);
            }
            if (selectedObj.has("subtitle")
                    && !selectedObj.getString("subtitle").toString().trim().equalsIgnoreCase("")) {
                setTextColorForMode(remoteViews, ResIds.message, 2, color);
                remoteViews.setViewVisibility(ResIds.message, View.VISIBLE);
                remoteViews.setTextViewText(ResIds.message, selectedObj.getString("subtitle"));
            } else {
                remoteViews.setViewVisibility(ResIds.message, View.GONE);
            }
            // A blank title on the selected item hides the caption area even when showTitle chose
            // the captioned layout.
            if (!selectedObj.has("title")
                    || selectedObj.getString("title").toString().trim().equalsIgnoreCase("")) {
                remoteViews.setViewVisibility(ResIds.carouselCaption, View.GONE);
            }

            try {
                if (object.has("action_buttons")) {
                    JSONArray jaSBTS = object.getJSONArray("action_buttons");
                    if (jaSBTS != null) {
                        if (jaSBTS.length() > 0) {
                            remoteViews.setViewVisibility(ResIds.actionButtons, View.VISIBLE);
                            if(jaSBTS.length() == 1){
                                remoteViews.setViewVisibility(ResIds.actionButton1, View.VISIBLE);
                            } else if (jaSBTS.length() == 2) {
                                remoteViews.setViewVisibility(ResIds.actionButton1 , View.VISIBLE);
                                remoteViews.setViewVisibility(ResIds.actionButton2, View.VISIBLE);
                            } else if (jaSBTS.length() == 3){
                                remoteViews.setViewVisibility(ResIds.actionButton1 , View.VISIBLE);
                                remoteViews.setViewVisibility(ResIds.actionButton2, View.VISIBLE);
                                remoteViews.setViewVisibility(ResIds.actionButton3, View.VISIBLE);
                            }

                            int[][] buttons = new int[][]{
                                    { ResIds.actionButton1 , 0, 0 },
                                    { ResIds.actionButton1, ResIds.actionButton2, 0 },
                                    { ResIds.actionButton1, ResIds.actionButton2, ResIds.actionButton3, },
                            };

                            for (int i = 0; i < jaSBTS.length(); i++) {
                                JSONObject jObjSBTS = jaSBTS.getJSONObject(i);
                                Intent rI = new Intent(context, GcmActivityShower.class);
                                rI.putExtras(putActionExtras(jObjSBTS, rI));
                                String title1 = rI.getStringExtra("title");
                                rI.putExtra("__run_id", run_id);
                                rI.putExtra("__trace_id", trace_id);
                                rI.putExtra("__push_tag", push_tag);
                                rI.putExtra("trig_id", trigId);
                                rI.putExtra("selectedImage", String.valueOf(Integer.valueOf(selectedImage) % arrayLength));
                                rI.putExtra("redirect_activity_shower", "true");
                                rI.putExtra("__nordalia", "false");
                                rI.putExtra("__push_body", bundle);
                                rI.putExtra("custom_rich_ringtone",false);

                                PendingIntent pActionIntent1 = PendingIntent.getActivity(context, rannum2 + i + 666, rI, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                                // This si color stays in light mode; in dark mode the next call
                                // replaces it.
                                remoteViews.setInt(buttons[jaSBTS.length() - 1][i], "setTextColor", Color.parseColor(color));
                                // Type 3 uses NORDALIA_DARK_MODE_RICH_NOTIF_COLOR in dark mode, and
                                // the si color when that is not set.
                                setTextColorForMode(remoteViews, buttons[jaSBTS.length() - 1][i], 3, color);
                                remoteViews.setTextViewText(buttons[jaSBTS.length() - 1][i], title1);
                                remoteViews.setOnClickPendingIntent(buttons[jaSBTS.length() - 1][i], pActionIntent1);
                            }
                        }
                    }
                }
            } catch (JSONException e1) {
                TargetActClient.logE(context, "JSONException:", "eror parsing", e1);
                return;
            }

            Intent resultIntent = new Intent(context, GcmActivityShower.class);
            resultIntent.putExtra("activity", activity);
            resultIntent.putExtra("__run_id", run_id);
            resultIntent.putExtra("__trace_id", trace_id);
            resultIntent.putExtra("__push_tag", push_tag);
            resultIntent.putExtra("trig_id", trigId);
            resultIntent.putExtra("typeofaction", typeofaction);
            resultIntent.putExtra("carouselInfo", carouselInfo);
            // Passed on as received, while the slider passes it through % arrayLength.
            resultIntent.putExtra("selectedImage", selectedImage);
            resultIntent.putExtra("custom_rich_ringtone",false);
            resultIntent.putExtra("__push_body", bundle);
            // Image taps use offset 555; buttons use i + 666, the arrows 1 and 2, and the content
            // tap 222.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, rannum2 + 555, resultIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(ResIds.carouselImage, resultPendingIntent);
            remoteViews.setOnClickPendingIntent(ResIds.carouselCaption, resultPendingIntent);

            remoteViews.setImageViewResource(ResIds.previousButton, DrawableIds.previousArrow);
            remoteViews.setImageViewResource(ResIds.nextButton , DrawableIds.nextArrow);

            Intent prevButtonIntent = new Intent(context, RichPushActionReceiver.class);
            prevButtonIntent.putExtra("trig_id", trigId);
            prevButtonIntent.putExtra("type", "carousel");
            prevButtonIntent.putExtra("__run_id", run_id);
            prevButtonIntent.putExtra("__trace_id", trace_id);
            prevButtonIntent.putExtra("__push_tag", push_tag);
            prevButtonIntent.putExtra("carousel_type", "carousel");
            prevButtonIntent.putExtra("__nordalia", "true");
            prevButtonIntent.putExtra("imageSwitch", "true");
            prevButtonIntent.putExtra("carouselInfo", carouselInfo);
            // Bound to nextButton and the next image, this broadcast carries the following index;
            // with 5 images, selected 4 gives "0".
            prevButtonIntent.putExtra("selectedImage", String.valueOf((Integer.valueOf(selectedImage) + 1) % arrayLength));
            prevButtonIntent.putExtra("custom_rich_ringtone",false);
            PendingIntent prevPendingIntent = PendingIntent.getBroadcast(context, rannum2 + 1, prevButtonIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(ResIds.nextButton, prevPendingIntent);
            remoteViews.setOnClickPendingIntent(ResIds.carouselNextImage, prevPendingIntent);

            Intent nextButtonIntent = new Intent(context, RichPushActionReceiver.class);
            nextButtonIntent.putExtra("trig_id", trigId);
            nextButtonIntent.putExtra("type", "carousel");
            nextButtonIntent.putExtra("__run_id", run_id);
            nextButtonIntent.putExtra("__trace_id", trace_id);
            nextButtonIntent.putExtra("__push_tag", push_tag);
            nextButtonIntent.putExtra("carousel_type", "carousel");
            nextButtonIntent.putExtra("__nordalia", "true");
            nextButtonIntent.putExtra("imageSwitch", "true");
            nextButtonIntent.putExtra("carouselInfo", carouselInfo);
            // Bound to previousButton and the previous image, it carries the preceding index,
            // wrapping 0 to arrayLength - 1.
            nextButtonIntent.putExtra("selectedImage", String.valueOf(Integer.valueOf(selectedImage) <= 0 ? arrayLength - 1 : Integer.valueOf(selectedImage) - 1));
            nextButtonIntent.putExtra("custom_rich_ringtone",false);
            PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context, rannum2 + 2, nextButtonIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(ResIds.previousButton, nextPendingIntent);
            remoteViews.setOnClickPendingIntent(ResIds.carouselPreviousImage, nextPendingIntent);

            int resIcon = getNotifIconId(icon);
            int si = getSmallIconId(sIcon);

            // The header icon uses the same resolution as the large icon.
            remoteViews.setImageViewBitmap(ResIds.carouselIcon, BitmapFactory.decodeResource(context.getResources(), resIcon));

            Intent resultIntent1 = new Intent(context, GcmActivityShower.class);
            resultIntent1.putExtra("activity", activity);
            resultIntent1.putExtra("__run_id", run_id);
            resultIntent1.putExtra("__trace_id", trace_id);
            resultIntent1.putExtra("__push_tag", push_tag);
            resultIntent1.putExtra("trig_id", trigId);
            resultIntent1.putExtra("typeofaction", typeofaction);
            resultIntent1.putExtra("selectedImage", selectedImage);
            resultIntent1.putExtra("custom_rich_ringtone",false);
            resultIntent1.putExtra("__push_body", bundle);

            PendingIntent tapPendingIntent = PendingIntent.getActivity(context, rannum2 + 222, resultIntent1, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            // Below O, as in the slider, the ringtone plays only when canRingCustom is true and
            // the carousel layout goes in as bigContentView.
            if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                notificationBuilder = new NotificationCompat.Builder(context)
                        .setContentTitle((titleSpanned != null ? titleSpanned : title))
                        .setContentText((msgSpanned != null ? msgSpanned : msg))
                        .setSmallIcon(si)
                        .setSound(canRingCustom ? getRingtoneUri(bundle) : null)
                        .setColor(Color.parseColor(color))
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), resIcon));
                notificationBuilder.setContentIntent(tapPendingIntent);
                Notification notification = notificationBuilder.build();
                notification.bigContentView = remoteViews;
                notificationManager.notify(push_tag, Integer.parseInt(run_id), notification);
            } else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                String channelId = createChannel(bundle, getRingtoneUri(bundle), canRingCustom);
                notificationBuilder = new NotificationCompat.Builder(context, channelId)
                                        .setContentTitle((titleSpanned != null ? titleSpanned : title))
                                        .setContentText((msgSpanned != null ? msgSpanned : msg))
                                        .setSmallIcon(si)
                                        .setColor(Color.parseColor(color))
                                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), resIcon));
                notificationBuilder.setContentIntent(tapPendingIntent);
                notificationBuilder.setCustomBigContentView(remoteViews);
                Notification notification = notificationBuilder.build();
                notificationManager.notify(push_tag, Integer.parseInt(run_id), notification);
            }

        } catch (JSONException e2) {
            // Only JSON errors are caught and logged here; other exceptions reach handlePush.
            TargetActClient.logE(context, "JSONException:", "eror parsing", e2);
        }
    }

    /**
     * From O on, true when the channel does not exist yet or its importance is not 0
     * (IMPORTANCE_NONE); the app-wide notification switch is not consulted on that path. Below O
     * only areNotificationsEnabled decides.
     */
    public boolean isChannelEnabled(Context context, String channelId) {
        // The SDK test comes first in the expression, so getNotificationChannel is never called
        // below O.
        boolean enabled = Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(channelId) == null || ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(channelId).getImportance() != 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return enabled;
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Reads in 1024-byte chunks until read returns -1 and returns everything as one array; closing
     * the stream is left to the caller.
     */
    public byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int bytesRead;
        while ((bytesRead = in.read(data)) != -1) {
            bo.write(data, 0, bytesRead);
        }
        return bo.toByteArray();
    }

    /**
     * Removes one entry from the image cache; the entries written in this file are keyed by trace
     * id. An absent key leaves the map unchanged.
     */
    public static void clearBitmapCache(String runId) {
        if (bitmapCache != null && bitmapCache.containsKey(runId)) {
            bitmapCache.remove(runId);
        }
    }

    /**
     * Does nothing in light mode, so light-mode colors come from the layout or earlier setInt
     * calls. Type 1 uses the dark title color or white, type 2 the dark subtitle color or #D3D3D3,
     * type 3 the dark rich color or richColor; any other type returns without setting a color.
     */
    private void setTextColorForMode(RemoteViews remoteViews, int viewId, int textType, String richColor) {
        if (!darkMode) return;
        int daedColor = 0;
        switch (textType) {
            case 1 : daedColor = Color.parseColor(darkModeTitleColor != null ? darkModeTitleColor : "#ffffff");
                break;
            case 2 : daedColor = Color.parseColor(darkModeSubtitleColor != null ? darkModeSubtitleColor : "#D3D3D3");
                break;
            case 3 : daedColor = Color.parseColor(darkModeRichColor != null ? darkModeRichColor : richColor);
                break;
            default: return;
        }
        remoteViews.setInt(viewId,"setTextColor", daedColor);
    }

    /**
     * The parameter named darkMode shadows the field, so the field is read through this.darkMode
     * to pick which resource to apply.
     */
    private void setBackgroundResForMode(RemoteViews remoteViews, int viewId, int lightMode, int darkMode) {
        remoteViews.setInt(viewId, "setBackgroundResource",  (this.darkMode ? darkMode : lightMode));
    }

    /**
     * Masks uiMode with UI_MODE_NIGHT_MASK; only UI_MODE_NIGHT_YES counts as dark, so an undefined
     * night mode is treated as light. The result is also stored in the darkMode field.
     */
    private boolean isDarkMode() {
        switch (context.getApplicationContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_NO: {
                // Night mode is not active, we're using the light theme
                darkMode = false;
                return false;
            }
            case Configuration.UI_MODE_NIGHT_YES: {
                // Night mode is active, we're using dark theme
                darkMode = true;
                return true;
            }
        }
        darkMode = false;
        return false;
    }

    private void setBackgroundColorForMode(RemoteViews remoteViews, int viewId, int lightColor, int darkColor) {
        remoteViews.setInt(viewId, "setBackgroundColor", (darkMode ? darkColor : lightColor));
    }
    /**
     * In dark mode the configured rich color replaces the given color when set; the result goes
     * through parseColor, so a null or unparseable color throws.
     */
    private void setStripBackground(RemoteViews remoteViews, int viewId, String color) {
        if (darkMode) {
            color = !(darkModeRichColor == null) ? darkModeRichColor : color;
        }
        remoteViews.setInt(viewId, "setBackgroundColor", Color.parseColor(color));
    }

    /**
     * Gives each image an equal share of 4500000 bytes and shrinks only images at or above their
     * share, keeping the aspect ratio.
     */
    private Bitmap[] scaleBitmaps(Bitmap[] bitmaps) {
        // The division is integer division, so Math.round has nothing left to round: 3 images give
        // a share of 1,500,000 and 7 give 642,857.
        int maximumImageSizeAllowed = Math.round( 4500000 / bitmaps.length);
        TargetActClient.logD(context, "ZENTRO_PUSH_HANDLER", " maxImageSizeAllowed ==> " + maximumImageSizeAllowed);
        int totalResize = 0;
        Bitmap[] resizedBitmapArray = new Bitmap[bitmaps.length];
        for (int i = 0; i < bitmaps.length; i++) {
            if(bitmaps[i].getByteCount() < maximumImageSizeAllowed) {
                resizedBitmapArray[i] = bitmaps[i];
                TargetActClient.logD(context, "ZENTRO_PUSH_HANDLER", " one image satisfied the condition , skip");
            } else {
                // Width and height are both multiplied by share / byteCount, so the byte count
                // falls by about the square of that ratio. A 1080 by 1080 ARGB_8888 image of
                // 4,665,600 bytes with a share of 1,500,000 gets a ratio of about 0.3215 and
                // becomes 347 by 347, or 481,636 bytes.
                double ratio = (double) maximumImageSizeAllowed / (double) bitmaps[i].getByteCount();
                resizedBitmapArray[i] = Bitmap.createScaledBitmap(bitmaps[i], (int) (bitmaps[i].getWidth() * ratio), (int) (bitmaps[i].getHeight() * ratio), true);
            }
            // totalResize is only logged.
            totalResize += resizedBitmapArray[i].getByteCount();
            TargetActClient.logD(context, "ZENTRO_PUSH_HANDLER", " totalResize ==> " + totalResize);
        }
        return resizedBitmapArray;
    }


    /**
     * Returns null below O. Otherwise the id comes from the first of these that applies:
     * channel_id in channel_info; "nordalia_" plus the ctone name when that raw resource exists;
     * NORDALIA_PUSH_CHANNEL_ID, or "id_alert" when that is not set. Only the first two pass the id
     * to TargetActClient: saveNotificationChannel when hasChannel returns false, and
     * updateNotificationChannelTime otherwise.
     */
    private String getChannelId (Bundle bundle) {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (bundle.containsKey("channel_info")
                    && (bundle.getString("channel_info") != null &&
                    !bundle.getString("channel_info").trim().equalsIgnoreCase(""))) {
                // This id is returned when channel_info does not parse or lacks channel_id; the
                // save or update call is then skipped.
                String channelId = "nordalia_channel";
                try {
                    JSONObject channelObject = new JSONObject(bundle.getString("channel_info"));
                    channelId = channelObject.getString("channel_id");
                    // A new id is saved with the current manager; a known id only gets its time
                    // updated.
                    if(!TargetActClient.getInstance().hasChannel(channelId)){
                        TargetActClient.logD(context, "ZENTRO_PUSH_HANDLER", "notificationManager value :- " + " " + notificationManager);
                        TargetActClient.getInstance().saveNotificationChannel(channelId, notificationManager);
                    } else {
                        TargetActClient.getInstance().updateNotificationChannelTime(channelId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return channelId;
            } else if (bundle.containsKey("ctone")
                    && (bundle.getString("ctone") != null &&
                    !bundle.getString("ctone").trim().equalsIgnoreCase(""))) {
                // getIdentifier returns 0 when no raw resource has that name, and the meta-data id
                // is used instead.
                int resId = getRawResourceId(bundle.getString("ctone"));
                if (resId > 0) {
                    // For example, ctone "chime" gives channel "nordalia_chime". A channel's sound
                    // cannot change after creation, so each tone gets its own channel id.
                    String channelId = "nordalia_" + bundle.getString("ctone");
                    try {
                        if(!TargetActClient.getInstance().hasChannel(channelId)){
                            TargetActClient.logD(context, "ZENTRO_PUSH_HANDLER", "notificationManager value :- " + " " + notificationManager);
                            TargetActClient.getInstance().saveNotificationChannel(channelId, notificationManager);
                        } else {
                            TargetActClient.getInstance().updateNotificationChannelTime(channelId);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return channelId;
                }
            }
            // Reached when channel_info is missing or blank and ctone is missing, blank or not a
            // raw resource.
            return getMetaDataOrDefault(context, "NORDALIA_PUSH_CHANNEL_ID", "id_alert");
        }
        return null;
    }

    /**
     * Creates the channel only when no channel with that id exists yet. An existing channel keeps
     * its name, sound and importance whatever the bundle says, because Android fixes a channel's
     * sound and importance once it is created. When canRingCustom is false, the id is
     * NORDALIA_RICH_PUSH_CHANNEL_ID or "id_rich_alert" and the sound is turned off. When
     * channel_info is present it still overrides the id, name, description and importance,
     * whatever canRingCustom is. If a key in channel_info is missing, the fields read before it
     * keep their new values and the rest keep their defaults.
     */
    private String createChannel(Bundle bundle, Uri sound, boolean canRingCustom) {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Reassigned here so the channel calls below have a manager whichever method called
            // in.
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String channelId;
            CharSequence channelName = "zentro channel";
            String channelDescription = "Zentro Channel Communication";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The getChannelId path also saves or updates the channel record through
            // TargetActClient; the rich id taken when canRingCustom is false skips that.
            if(canRingCustom) {
                channelId = getChannelId(bundle);
            } else {
                channelId = getMetaDataOrDefault(context, "NORDALIA_RICH_PUSH_CHANNEL_ID", "id_rich_alert");
            }
            JSONObject cObj = new JSONObject();
            if (bundle.containsKey("channel_info")
                    && (bundle.getString("channel_info") != null
                    && !bundle.getString("channel_info").trim().equalsIgnoreCase(""))) {
                try {
                    cObj = new JSONObject(bundle.getString("channel_info"));
                    channelId = cObj.getString("channel_id");
                    channelName = cObj.getString("channel_name");
                    channelDescription = cObj.getString("description");
                    importance = cObj.getInt("importance");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Without channel_info the name, description and importance come from
                // getChannelName and manifest meta-data.
                channelName = getChannelName(channelId, notificationManager);
                channelDescription = getMetaDataOrDefault(context, "NORDALIA_PUSH_CHANNEL_DESCRIPTION", "Notifications regarding our products and services");
                // The importance comes from getImportanceOrDefault: NORDALIA_PUSH_CHANNEL_IMPORTANCE
                // when it is set, IMPORTANCE_DEFAULT otherwise.
                importance = getImportanceOrDefault(context, "NORDALIA_PUSH_CHANNEL_IMPORTANCE", NotificationManager.IMPORTANCE_DEFAULT);
            }

            // Only a missing channel is created, so every setting below applies to new channels
            // alone.
            if (notificationManager.getNotificationChannel(channelId) == null) {
                NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
                mChannel.setDescription(channelDescription);
                // New channels get lights with a blue light color and no vibration.
                mChannel.enableLights(true);
                mChannel.enableVibration(false);
                if (mChannel.canShowBadge()) {
                    mChannel.setShowBadge(true);
                }
                // The attributes mark the sound as a notification sound; they are used only when
                // the channel gets a sound.
                AudioAttributes att = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                if (!canRingCustom) {
                    mChannel.setSound(null, null);
                } else {
                    mChannel.setSound(sound, att);
                }
                mChannel.setLightColor(Color.BLUE);
                notificationManager.createNotificationChannel(mChannel);
            }
            return channelId;
        }
        return null;
    }

    /**
     * Returns the existing channel's name. If there is none, it returns NORDALIA_PUSH_CHANNEL_NAME
     * (or "alerts") plus one more than the size of getChannelMap(); two entries give "alerts3".
     */
    private String getChannelName(String channelId, NotificationManager mNotificationManager) {
        String channelName = null;
        if (mNotificationManager.getNotificationChannel(channelId) != null) {
                channelName = (String) mNotificationManager.getNotificationChannel(channelId).getName();
        }
        channelName = channelName == null || channelName.trim().equalsIgnoreCase("") ? getMetaDataOrDefault(context, "NORDALIA_PUSH_CHANNEL_NAME", "alerts") + (TargetActClient.getInstance().getChannelMap().size() + 1) : channelName;
        return channelName;
    }

    /**
     * Turns a missing or blank meta-data string into null, so callers test one value.
     */
    private String getMetaData(String key) {
        String val = this.getMetaDataOrDefault(context, key, null);
        if (val == null || val.trim().equalsIgnoreCase("")) {
            return null;
        } else {
            return val;
        }
    }

    /**
     * Maps the bundle's device value to "android_fcm" or "android_pa", and anything else,
     * including a missing key, to "android_???".
     */
    private String getDeviceType(Bundle bundle) {
        if (bundle.get("device") != null && bundle.get("device").equals("android_fcm")) {
            return "android_fcm";
        } else if (bundle.get("device") != null && bundle.get("device").equals("android_pa")) {
            return "android_pa";
        } else {
            return "android_???";
        }
    }

    /**
     * Only string meta-data is returned; a missing package, a missing meta-data bundle, a missing
     * key or a value of another type gives null.
     */
    private String readMetaData(Context context, String key) {
        String val = null;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle != null) {
                val = bundle.getString(key);
            }
        } catch (PackageManager.NameNotFoundException e) {}
        return val;
    }

    /**
     * Returns d only when the key is absent or not a string; an empty string comes back as it is,
     * unlike getMetaData.
     */
    private String getMetaDataOrDefault(Context context, String key, String d) {
        String val = this.readMetaData(context, key);
        if (val == null) {
            return d;
        } else {
            return val;
        }
    }

    /**
     * Looks the name up as a drawable in the app package and then as a mipmap; getIdentifier
     * returns 0 when neither exists, and a null or empty name gives 0 without a lookup.
     */
    private int getDrawableId(String name) {
        int rv = 0;
        if (name != null && name.length() > 0) {
            rv = context.getResources().getIdentifier(name, "drawable", context.getApplicationContext().getPackageName());
        }
        if ((name != null && name.length() > 0) && rv == 0) {
            rv = context.getResources().getIdentifier(name, "mipmap", context.getApplicationContext().getPackageName());
        }
        return rv;
    }

    /**
     * Returns the meta-data value when it is set (nonzero), and d otherwise.
     */
    private int getImportanceOrDefault(Context context, String key, int d) {
        int val = TargetActClient.getInstance().getMetaDataInt(context, key);
        if (val != 0) {
            return val;
        } else {
            return d;
        }
    }

    /**
     * Tries the payload name (drawable, then mipmap), then NORDALIA_DEFAULT_NOTIF_ICON (drawable,
     * then mipmap), then the system info icon. The result is never 0, so decodeResource and
     * setLargeIcon always get a resource id.
     */
    private int getNotifIconId(String defaultIcon) {
        int rv = getDrawableId(defaultIcon);
        if (rv == 0 && readMetaData(context,"NORDALIA_DEFAULT_NOTIF_ICON")  != null &&
                !readMetaData(context,"NORDALIA_DEFAULT_NOTIF_ICON").equalsIgnoreCase(""))   {
            rv = context.getResources().getIdentifier(readMetaData(context, "NORDALIA_DEFAULT_NOTIF_ICON"), "drawable", context.getApplicationContext().getPackageName());
        }
        if (rv == 0 &&readMetaData(context,"NORDALIA_DEFAULT_NOTIF_ICON")  != null &&
                !readMetaData(context,"NORDALIA_DEFAULT_NOTIF_ICON").equalsIgnoreCase("")) {
            rv = context.getResources().getIdentifier(readMetaData(context, "NORDALIA_DEFAULT_NOTIF_ICON"), "mipmap", context.getApplicationContext().getPackageName());
        }
        if (rv == 0) {
            rv = android.R.drawable.ic_dialog_info;
        }
        return rv;
    }

    /**
     * Uses the same order as getNotifIconId, with NORDALIA_DEFAULT_NOTIF_SMALL_ICON. The result is
     * never 0, as setSmallIcon needs a valid id.
     */
    private int getSmallIconId(String defaultIcon) {
        int rv = this.getDrawableId(defaultIcon);
        if (rv == 0 && readMetaData(context,"NORDALIA_DEFAULT_NOTIF_SMALL_ICON") != null &&
                !readMetaData(context,"NORDALIA_DEFAULT_NOTIF_SMALL_ICON").equalsIgnoreCase("")) {
            rv = context.getResources().getIdentifier(readMetaData(context, "NORDALIA_DEFAULT_NOTIF_SMALL_ICON"), "drawable", context.getApplicationContext().getPackageName());
        }
        if (rv == 0 && readMetaData(context,"NORDALIA_DEFAULT_NOTIF_SMALL_ICON") != null &&
                !readMetaData(context,"NORDALIA_DEFAULT_NOTIF_SMALL_ICON").equalsIgnoreCase("")) {
            rv = context.getResources().getIdentifier(readMetaData(context, "NORDALIA_DEFAULT_NOTIF_SMALL_ICON"), "mipmap", context.getApplicationContext().getPackageName());
        }
        if (rv == 0) {
            rv = android.R.drawable.ic_dialog_info;
        }
        return rv;
    }

    /**
     * A non-blank ctone becomes an android.resource URI ending in its raw resource id; with no
     * such resource the id is 0 and the URI ends in "/0". Without ctone the system default
     * notification sound is used.
     */
    private Uri getRingtoneUri(Bundle bundle) {
        String cTone = null;
        if (bundle.containsKey("ctone")) {cTone = bundle.getString("ctone");}
        if (cTone != null && !cTone.trim().equalsIgnoreCase("")) {
            Uri soundURI = Uri.parse("android.resource://" + context.getPackageName() + "/" + getRawResourceId(cTone));
            return soundURI;
        } else {
            return Settings.System.DEFAULT_NOTIFICATION_URI;
        }
    }

    private int getRawResourceId (String name) {
        return context.getResources().getIdentifier(name, "raw", context.getApplicationContext().getPackageName());
    }

    /**
     * Returns false only when the push carries non-null __uniqid and __visid, both stored ids
     * exist, and either pair differs ignoring case; fetchFcmToken is then called. Stored visitor
     * "v1" matches a push "V1" but not "v2". Every other case, including a missing key on either
     * side, returns true.
     */
    private boolean isVisitorMatching(Context context, Bundle bundle) {
        String uniqId ;
        String visitorId;
        String locUniqId = TargetActClient.getInstance().getStoredUniqueId(context);
        String locVisitorId = TargetActClient.getInstance().getStoredVisitorId(context);
        if(bundle != null && (bundle.containsKey("__uniqid") && bundle.containsKey("__visid")) && (locUniqId != null && locVisitorId != null)){
            uniqId = (bundle.getString("__uniqid") != null) ? bundle.getString("__uniqid") : null ;
            visitorId = (bundle.getString("__visid") != null) ? bundle.getString("__visid") : null ;
            if(uniqId != null && visitorId != null) {
                if( !locVisitorId.equalsIgnoreCase(visitorId) || !locUniqId.equalsIgnoreCase(uniqId)) {
                    TargetActClient.logD(context, "ZentroClient", "PUSH  __uniqid :"+ uniqId+ " or __visid : "+ visitorId + " did not matched with local  __uniqid :"+ locUniqId +" or __visid : "+ locVisitorId);
                    TargetActClient.getInstance().fetchFcmToken();
                    return false;
                } else {
                    TargetActClient.logD(context, "ZentroClient", " __uniqid :"+ uniqId+ " or __visid : "+ visitorId
                            + " is null or absent or matched with local  __uniqid :"+ locUniqId
                            +" or __visid : "+ locVisitorId);
                    return true;
                }
            } else{
                TargetActClient.logD(context, "ZentroClient", " __uniqid :"+ uniqId+ " or __visid : "+ visitorId
                        + " is null or absent or matched with local  __uniqid :"+ locUniqId
                        +" or __visid : "+ locVisitorId);
                return true;
            }
        } else {
            TargetActClient.logD(context, "ZentroClient", " __uniqid or __visid is null or absent in local or with push ");
            return true;
        }
    }

    /**
     * Sends an error event with the exception message as extype, the stack trace as extrace and
     * the bundle's entries as URL-encoded JSON under args. Values JSONObject.put rejects are
     * dropped one by one, and any exception, including one from initialization, is swallowed so it
     * does not leave this method.
     */
    private void reportError(Bundle bundle, Exception e, String eventname) {
        try {
            String stackTrace = Log.getStackTraceString(e);
            String eventType =  e.getMessage();
            JSONObject arguments = new JSONObject();
            for (String key : bundle.keySet()) {
                try {
                    arguments.put(key, bundle.get(key));
                } catch (JSONException je) {}
            }
            JSONObject extraInfo = new JSONObject();
            try {
                extraInfo.put("extype", eventType);
                extraInfo.put("extrace", stackTrace);
                // The JSON text is URL-encoded as UTF-8 so the whole bundle goes into the event as
                // one string value.
                extraInfo.put("args", URLEncoder.encode(arguments.toString(),"UTF-8"));
            } catch (JSONException je) {}
            if (!TargetActClient.getInstance().isInitialized()) {
                TargetActClient.getInstance().initializeWithRetry(context, false);
            }
            TargetActClient.getInstance().pushEvent(eventname, extraInfo);
        } catch (Exception ee) {}
    }

    /**
     * Copies activity, title and the action's type (as typeofaction) onto the intent, plus
     * couponCodeData when present; a missing activity, type or title throws JSONException before
     * the later keys are set.
     */
    private Intent putActionExtras(JSONObject jObj, Intent i) throws JSONException {
        if (jObj.has("couponCodeData") && jObj.getString("couponCodeData") != null) {
            i.putExtra("couponCodeData", jObj.getString("couponCodeData"));
        }
        i.putExtra("activity", jObj.getString("activity"));
        i.putExtra("typeofaction", jObj.getString("type"));
        i.putExtra("title", jObj.getString("title"));
        return i;
    }
}
