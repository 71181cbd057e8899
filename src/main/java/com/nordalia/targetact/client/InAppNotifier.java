/*
 * Displays in-app notifications described by a Bundle holding "trig_id", a "mobile_notif" JSON
 * string and, for image variants, an "image_key" into TargetActClient.imageBitmaps. A strip is
 * drawn as a window-manager overlay: show() stores the Activity and WindowManager, picks the
 * overlay position from "nst", then showStrip fills and attaches it. The image, modal and WebView
 * variants are Dialogs built from the Activity passed in and returned to the caller. The strip,
 * image and modal variants all inflate one shared layout and make only their own section visible.
 * Each variant reports view, click, close and error events to TargetActClient with the trigger id
 * appended to the event name.
 */
package com.nordalia.targetact.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import support.DrawableIds;
import support.ResIds;
import support.RemoteLayouts;
import support.ResStyles;

/**
 * Holds per-call state only for the strip path: activity and windowManager come from show(), and
 * overlayLayout and layoutParams come from the overlay builders, so showStrip must run after both.
 * The dialog builders and the JS bridge use the Activity they are given instead of these fields.
 */
public class InAppNotifier {
    /**
     * Set on every show() call and used to inflate, style and launch intents from the strip; it
     * stays null until show() runs.
     */
    Activity activity;
    /**
     * Obtained from the activity's window service in show(); showStrip adds the overlay through it
     * and the strip's click handlers remove it again.
     */
    WindowManager windowManager;
    /**
     * Replaced by a fresh frame on each show(). The strip click handlers read this field when
     * tapped, so they remove whichever overlay it holds at that moment.
     */
    private FrameLayout overlayLayout;
    /**
     * Written by whichever overlay builder ran last and passed to addView in showStrip.
     */
    private WindowManager.LayoutParams layoutParams;

    /**
     * Builds the window parameters for the default strip position and inflates the shared
     * notification layout into a new frame; the parameters are stored in layoutParams rather than
     * returned, so they pair with the frame only until the next build.
     */
    private FrameLayout createMarginOverlay() {
        WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);

        // Not focusable and not touch-modal, so key input stays with the activity and touches
        // outside the strip reach the windows behind it; the two layout flags place the window
        // relative to the whole screen, allowing for system decorations.
        localLayoutParams.flags =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;

        localLayoutParams.gravity = Gravity.TOP;
        localLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        localLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        localLayoutParams.format = PixelFormat.TRANSLUCENT;
        // The margin is a fraction of the container height measured from the TOP gravity edge, so
        // 0.5 pushes the strip's top edge down to about the middle: on a 1920 px tall screen,
        // roughly 960 px.
        localLayoutParams.verticalMargin = 0.5f;
        this.layoutParams = localLayoutParams;
        FrameLayout localFrameLayout = new FrameLayout(activity);
        // With this set, the FrameLayout measures every child, including GONE ones, when sizing
        // itself.
        localFrameLayout.setMeasureAllChildren(true);
        ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(RemoteLayouts.notification_dialog, localFrameLayout);
        return localFrameLayout;
    }

    /**
     * Same window setup as createMarginOverlay except for the vertical placement, which here is a
     * fixed pixel offset from the top instead of a fractional margin.
     */
    private FrameLayout createOffsetOverlay() {
        WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);

        localLayoutParams.flags =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;

        localLayoutParams.gravity = Gravity.TOP;
        localLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        localLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        localLayoutParams.format = PixelFormat.TRANSLUCENT;
        // Raw pixels, not scaled by density: on a screen with density 3.0 this is about 17 dp
        // below the top.
        localLayoutParams.y = 50;
        this.layoutParams = localLayoutParams;
        FrameLayout localFrameLayout = new FrameLayout(activity);
        localFrameLayout.setMeasureAllChildren(true);
        ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(RemoteLayouts.notification_dialog, localFrameLayout);
        return localFrameLayout;
    }

    /**
     * Fills and attaches the overlay built by show(). Everything from the JSON and the cached
     * bitmap is read before addView, so a missing key or a missing image aborts while nothing is
     * on screen; once attached, the strip stays until its body or its close button is tapped.
     */
    private void showStrip(Bundle paramDataMap) {

        // Looked up before the try block, so overlayLayout must already be built; it is null if
        // show() has not run first.
        RelativeLayout mainLayout = (RelativeLayout) overlayLayout.findViewById(ResIds.notification_main_layout);
        String trigId = null;
        try {
            // Read first so that the error reports in the catch block carry the trigger id.
            trigId = paramDataMap.getString("trig_id");
            JSONObject json = new JSONObject(paramDataMap.getString("mobile_notif"));

            // The key is required: if it is absent, getString throws and the strip is not shown.
            json.getString("nst");

            String title;
            String context;
            int titleColor;
            int contextColor;
            int bgColor;
            String typeOfAct;
            String actionUrl;

            title = json.getString("ttl");
            context = json.getString("ctext");
            // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB".
            titleColor = Color.parseColor(json.getString("tc"));
            contextColor = Color.parseColor(json.getString("cc"));
            Color.parseColor(json.getString("bc"));
            bgColor = Color.parseColor(json.getString("bgc"));
            typeOfAct = json.getString("typeofact");
            actionUrl = json.getString("aact");
            String key = paramDataMap.getString("image_key");

            // The bitmap is taken out of the shared cache, so each cached image serves one
            // display; a second notification with the same key finds null and is reported as an
            // error.
            Bitmap bitmap = TargetActClient.imageBitmaps.get(key);
            TargetActClient.imageBitmaps.remove(key);

            // No image means nothing is attached: the error is reported and the method returns
            // before addView.
            if (bitmap == null) {
                TargetActClient.getInstance().reportError("^mobile notif view error - " + trigId, "invalid image url or bad image url");
                return;
            }

            // Attached only after every JSON field and the bitmap are in hand; no later step in
            // this method reads the notification JSON.
            windowManager.addView(overlayLayout, layoutParams);

            WindowManager.LayoutParams currentLayoutParams = new WindowManager.LayoutParams();
            currentLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            currentLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            currentLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            TargetActClient.logD(activity, "NordaliaClient", "Current strip is displayed at (" + currentLayoutParams.x + "," + currentLayoutParams.y + ")");

            TextView notification_title = mainLayout.findViewById(ResIds.strip_title);
            notification_title.setText(title);
            notification_title.setTextColor(titleColor);

            TextView ss_notification_context = mainLayout.findViewById(ResIds.strip_context);
            ss_notification_context.setText(context);
            ss_notification_context.setTextColor(contextColor);

            ImageView imageView = mainLayout.findViewById(ResIds.strip_image);
            imageView.setImageBitmap(bitmap);

            final String noti_id = trigId;
            RelativeLayout rowLayout = mainLayout.findViewById(ResIds.strip_layout);
            // The shared layout holds all three variants; the strip shows its own row and hides
            // the modal block and the full image.
            rowLayout.setVisibility(View.VISIBLE);
            LinearLayout fullLayout = mainLayout.findViewById(ResIds.modal_layout);
            fullLayout.setVisibility(View.GONE);
            ImageView fullImageVIew = mainLayout.findViewById(ResIds.full_image);
            fullImageVIew.setVisibility(View.GONE);
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(bgColor);

            // The corner radius is 3 dp truncated to whole pixels: at density 2.625 that is 7.875,
            // stored as 7.
            float scale = activity.getResources().getDisplayMetrics().density;
            int borderradius = (int) (3 * scale);

            shape.setCornerRadius(borderradius);
            rowLayout.setBackground(shape);

            ImageView ss_notification_close_btn = mainLayout.findViewById(ResIds.close_button);

            JSONObject mobile_notif_view_prop = new JSONObject();
            try {
                mobile_notif_view_prop.put("-", "-");
            } catch (JSONException e) {
                TargetActClient.logD(activity, "NordaliaClient", "Unable to add custom properties to mobile notif view push event");
            }

            // The view event is sent once the strip is attached and styled, before any tap.
            TargetActClient.getInstance().pushEvent("^mobile notif view - " + trigId, mobile_notif_view_prop);

            // Tapping the strip body sends a click event, launches the configured action and then
            // removes the overlay, whether or not the launch succeeded.
            rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    JSONObject mobile_notif_click_prop = new JSONObject();
                    try {
                        mobile_notif_click_prop.put("-", "-");
                    } catch (JSONException e) {
                        TargetActClient.logD(activity, "NordaliaClient", "Unable to add custom properties to mobile notif client push event");
                    }

                    TargetActClient.getInstance().pushEvent("^mobile notif click - " + noti_id, mobile_notif_click_prop);

                    try {
                        // "1" treats "aact" as a URI opened with ACTION_VIEW; any other value
                        // treats it as a fully qualified Activity class name loaded with
                        // Class.forName.
                        if (typeOfAct.equals("1")) {
                            Uri uriUrl = Uri.parse(actionUrl);
                            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                            activity.startActivity(launchBrowser);
                        } else {
                            Intent intent = new Intent(activity.getApplicationContext(), Class.forName(actionUrl));
                            activity.startActivity(intent);
                        }
                    } catch (ActivityNotFoundException e) {
                        // A missing handler or class does not keep the strip open: it is logged,
                        // reported as a click error event naming the failure kind, and the overlay
                        // is still removed below.
                        TargetActClient.logE(activity, "NordaliaClient", "Unable to open activity", e);
                        JSONObject mobile_notif_error_prop = new JSONObject();
                        try {
                            mobile_notif_error_prop.put("error", "ActivityNotFound");
                        } catch (JSONException e2) {
                            TargetActClient.logD(activity, "NordaliaClient", "Unable to add custom properties to mobile notif click error push event with exception " + e2);
                        }

                        TargetActClient.getInstance().pushEvent("^mobile notif click error - " + noti_id, mobile_notif_error_prop);
                    } catch (ClassNotFoundException e) {
                        TargetActClient.logE(activity, "NordaliaClient", "Unable to open activity", e);
                        JSONObject mobile_notif_error_prop = new JSONObject();
                        try {
                            mobile_notif_error_prop.put("error", "ClassNotFound");
                        } catch (JSONException e2) {
                            TargetActClient.logD(activity, "NordaliaClient", "Unable to add custom properties to mobile notif click error push event with exception " + e2);
                        }

                        TargetActClient.getInstance().pushEvent("^mobile notif click error - " + noti_id, mobile_notif_error_prop);
                    }

                    windowManager.removeView(overlayLayout);
                }
            });

            // The close button only reports a close event and removes the overlay; no action is
            // launched.
            ss_notification_close_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONObject props = new JSONObject();
                    try {
                        props.put("-", "-");
                    } catch (JSONException e) {
                        TargetActClient.logD(activity, "NordaliaClient", "Unable to add custom properties to mobile notif client push event");
                    }

                    TargetActClient.getInstance().pushEvent("^mobile notif close - " + noti_id, props);

                    windowManager.removeView(overlayLayout);
                }
            });
        } catch (JSONException exception) {
            // removeView is called only when getParent() shows the overlay is attached, because
            // removing a view that was never added throws.
            if (windowManager != null && overlayLayout != null && overlayLayout.getParent() != null)
                windowManager.removeView(overlayLayout);

            TargetActClient.getInstance().reportError("^mobile notif view error - " + trigId, exception.getMessage());
            TargetActClient.logD(activity, "NordaliaClient", "Unable to parse json");
        }
    }

    /**
     * Builds a full-image dialog from the cached bitmap, sizes its window from the screen width
     * and shows it. The dialog is returned in every case but is shown only when the JSON parsed
     * and the bitmap was found. The image itself is the click target, and a separate image close
     * icon dismisses it.
     */
    public Dialog createImageDialog(final Activity current, Bundle extras) {

        final Dialog dialog = new Dialog(current, ResStyles.InAppImageNotificationDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Window window = dialog.getWindow();
        // Back presses and outside taps do not close it; only the image or its close icon do.
        dialog.setCancelable(false);
        dialog.setContentView(RemoteLayouts.notification_dialog);
        final RelativeLayout mainLayout = (RelativeLayout) dialog.findViewById(ResIds.notification_main_layout);
        int width = 0;
        int height = 0;
        String trigId = null;
        try {

            trigId = extras.getString("trig_id");
            JSONObject json = new JSONObject(extras.getString("mobile_notif"));
            trigId = extras.getString("trig_id");
            final String noti_id = trigId;

            String key = extras.getString("image_key");

            final Bitmap img_bmp = TargetActClient.imageBitmaps.get(key);
            TargetActClient.imageBitmaps.remove(key);

            // These keys are required; if either is missing, getString throws and the dialog is
            // returned unshown.
            Color.parseColor(json.getString("bc"));
            Color.parseColor(json.getString("bgc"));
            final String actionType = json.getString("typeofact");
            final String actionUrl = json.getString("aact");

            // Without a bitmap the error is reported and the dialog comes back unshown.
            if (img_bmp == null) {
                TargetActClient.getInstance().reportError("^mobile notif view error - " + trigId, "invalid image url or bad image url");
                return dialog;

            } else {
                TargetActClient.logD(current, "InAppImageNotification", "Scale is " + current.getResources().getDisplayMetrics().density);
                DisplayMetrics displaymetrics = new DisplayMetrics();
                current.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                int screenWidth = displaymetrics.widthPixels;
                // The bounds come from the screen width with a 16:9 height-to-width ratio: at 1080
                // px, widthMax = 810 and heightMax = 12960 / 9 = 1440, while widthMin = 702 and
                // heightMin = 11232 / 9 = 1248.
                int denominator = (int) (0.75 * screenWidth * 16);
                int widthMax = (int) (0.75 * screenWidth);
                int numerator = 9;
                int heightMax = denominator / numerator;
                int denominator2 = (int) (0.65 * screenWidth * 16);
                int widthMin = (int) (0.65 * screenWidth);
                int numerator2 = 9;
                int heightMin = denominator2 / numerator2;

                int leftMargin = (int) (10 * displaymetrics.density);

                // Width over height as a float, so 1000x500 gives 2.0; every rescale below keeps
                // this ratio.
                float imageAspectRatio = (float) img_bmp.getWidth() / img_bmp.getHeight();
                // An image already within the height limit and between the two width limits keeps
                // its own size.
                if (img_bmp.getHeight() <= heightMax && img_bmp.getWidth() <= widthMax && img_bmp.getWidth() >= widthMin) {
                    height = img_bmp.getHeight();
                    width = img_bmp.getWidth();
                } else if (img_bmp.getHeight() > heightMax || img_bmp.getWidth() > widthMax) {
                    // Too large: fit to the limit that binds. At 1080 px, 1000x500 has a height
                    // under 1440, so width becomes 810 and height 810 / 2.0 = 405. If height is
                    // the binding limit instead, width is scaled from heightMax and clamped again
                    // to widthMax.
                    if (img_bmp.getHeight() <= heightMax) {
                        width = widthMax;
                        height = (int) (width / imageAspectRatio);
                    } else {
                        height = heightMax;
                        width = (int) (height * imageAspectRatio);
                        if (width > widthMax) {
                            width = widthMax;
                            height = (int) (width / imageAspectRatio);
                        }
                    }
                } else if (img_bmp.getHeight() >= heightMin && img_bmp.getWidth() >= widthMin) {
                    // size stays zero
                } else if (img_bmp.getHeight() < heightMin && imageAspectRatio < 1) {
                    // Small portrait images (height under heightMin and narrower than tall) are
                    // scaled to heightMin, then widened to widthMax if still narrower, with height
                    // following the ratio.
                    if (img_bmp.getWidth() < img_bmp.getHeight()) {
                        height = heightMin;
                        width = (int) (height * imageAspectRatio);
                    } else {
                        width = widthMin;
                        height = (int) (width / imageAspectRatio);
                    }
                    if (width < widthMax) {
                        width = widthMax;
                        height = (int) (width / imageAspectRatio);
                    }
                } else if (img_bmp.getWidth() < widthMin) {
                    // Any other image narrower than widthMin is widened to widthMax: 400x300 at
                    // 1080 px becomes 810 wide and about 607 high.
                    width = widthMax;
                    height = (int) (width / imageAspectRatio);
                }

                // Only the full-image section of the shared layout is shown.
                mainLayout.findViewById(ResIds.modal_layout).setVisibility(View.GONE);
                mainLayout.findViewById(ResIds.strip_layout).setVisibility(View.GONE);

                final ImageView ss_notification_imageview = mainLayout.findViewById(ResIds.full_image);
                ss_notification_imageview.setVisibility(View.VISIBLE);
                ss_notification_imageview.setImageBitmap(img_bmp);
                // FIT_XY stretches the bitmap to fill the view on both axes without preserving its
                // ratio.
                ss_notification_imageview.setScaleType(ImageView.ScaleType.FIT_XY);

                RelativeLayout.LayoutParams layoutParams =
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

                // 10 dp on every side, so the image sits inset within the dialog window.
                layoutParams.setMargins(leftMargin, leftMargin, leftMargin, leftMargin);

                ss_notification_imageview.setLayoutParams(layoutParams);

                // The window is made 10 px smaller on each axis: the 810x405 example ends at
                // 800x395.
                height -= 10;
                width -= 10;

                View ss_notification_closebtn = mainLayout.findViewById(ResIds.close_button);
                ss_notification_closebtn.setVisibility(View.GONE);

                // The image variant uses its own close icon in place of the strip/modal close
                // button hidden just above.
                ImageView ss_notification_closebtn_image = mainLayout.findViewById(ResIds.image_close_button);
                ss_notification_closebtn_image.setVisibility(View.VISIBLE);

                JSONObject mobile_notif_view_prop = new JSONObject();
                try {
                    mobile_notif_view_prop.put("-", "-");
                } catch (JSONException e) {
                }

                // The view event is pushed before dialog.show() further down.
                TargetActClient.getInstance().pushEvent("^mobile notif view - " + trigId, mobile_notif_view_prop);

                final Dialog current_dialog = dialog;
                // Tapping the image sends a click event, launches the action from "typeofact" and
                // "aact" with the same mapping as the strip, then dismisses the dialog even if the
                // launch failed.
                ss_notification_imageview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        JSONObject mobile_notif_click_prop = new JSONObject();
                        try {
                            mobile_notif_click_prop.put("-", "-");
                        } catch (JSONException e) {
                        }

                        TargetActClient.getInstance().pushEvent("^mobile notif click - " + noti_id, mobile_notif_click_prop);
                        try {
                            if (actionType.equals("1")) {
                                Uri uriUrl = Uri.parse(actionUrl);
                                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                                current.startActivity(launchBrowser);
                            } else {
                                Intent intent = new Intent(current.getApplicationContext(), Class.forName(actionUrl));
                                current.startActivity(intent);
                            }
                        } catch (ActivityNotFoundException e) {
                            TargetActClient.logE(current, "NordaliaClient", "Unable to open activity", e);
                            JSONObject mobile_notif_error_prop = new JSONObject();
                            try {
                                mobile_notif_error_prop.put("error", "ActivityNotFound");
                            } catch (JSONException e2) {
                            }

                            TargetActClient.getInstance().pushEvent("^mobile notif click error - " + noti_id, mobile_notif_error_prop);
                        } catch (ClassNotFoundException e) {
                            TargetActClient.logE(current, "NordaliaClient", "Unable to open activity", e);
                            JSONObject mobile_notif_error_prop = new JSONObject();
                            try {
                                mobile_notif_error_prop.put("error", "ClassNotFound");
                            } catch (JSONException e2) {
                            }

                            TargetActClient.getInstance().pushEvent("^mobile notif click error - " + noti_id, mobile_notif_error_prop);
                        }
                        InAppNotifier.this.dismissSafely(current_dialog, noti_id);
                    }
                });

                ss_notification_closebtn_image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        JSONObject props = new JSONObject();
                        try {
                            props.put("-", "-");
                        } catch (JSONException e) {
                            TargetActClient.logD(current, "InAppImageNotification", "Unable to add custom properties to mobile notif client push event");
                        }

                        TargetActClient.getInstance().pushEvent("^mobile notif close - " + noti_id, props);
                        InAppNotifier.this.dismissSafely(current_dialog, noti_id);
                    }
                });
            }
        } catch (JSONException e) {
            // Any JSON failure is reported; the dialog has not been shown yet, so dismissSafely's
            // isShowing check finds nothing to close and the dialog is returned unshown.
            TargetActClient.logD(current, "InAppImageNotification", "Unable to parse json");
            TargetActClient.getInstance().reportError("^mobile notif view error - " + trigId, e.getMessage());
            InAppNotifier.this.dismissSafely(dialog, trigId);
            return dialog;
        }
        // The computed size is applied to the window after show().
        dialog.show();
        TargetActClient.logD(current, "InAppImageNotification", "Showing dialog with width " + width + " height " + height);
        window.setLayout(width, height);

        return dialog;
    }

    /**
     * Builds a modal with a title, body text and a call-to-action button, all colored from the
     * JSON, and shows it. Every field is parsed before any view is touched, so a missing key
     * leaves the dialog unshown. The action button launches the configured target, and both it and
     * the close button dismiss the dialog.
     */
    public Dialog createModalDialog(final Activity current, Bundle extras) {

        final Dialog dialog = new Dialog(current, ResStyles.InAppModalNotificationDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow();
        // Not cancelable: the back key and outside taps leave it open.
        dialog.setCancelable(false);
        dialog.setContentView(RemoteLayouts.notification_dialog);

        final RelativeLayout mainLayout = (RelativeLayout) dialog.findViewById(ResIds.notification_main_layout);

        String trigId = null;
        try {
            trigId = extras.getString("trig_id");
            JSONObject json = new JSONObject(extras.getString("mobile_notif"));
            trigId = extras.getString("trig_id");
            final String noti_id = trigId;
            final String title, context, cta;
            title = json.getString("ttl");
            context = json.getString("ctext");
            cta = json.getString("cta");
            int titleColor = Color.parseColor(json.getString("tc"));
            int contextColor = Color.parseColor(json.getString("cc"));
            int buttonBgColor = Color.parseColor(json.getString("ctabgc"));
            Color.parseColor(json.getString("bc"));
            int bgColor = Color.parseColor(json.getString("bgc"));
            final String actionType = json.getString("typeofact");
            final String actionUrl = json.getString("aact");

            // Black text on light buttons, white text on dark ones
            double darkness = 1 - (0.299 * ((buttonBgColor & 0x00FF0000) >> 16) + 0.587 * ((buttonBgColor & 0x0000FF00) >> 8) + 0.114 * ((buttonBgColor & 0x000000FF) >> 0)) / 255;
            // Darkness is one minus weighted luminance: a white button (255,255,255) gives 0 and
            // black text, while pure red (255,0,0) gives 1 - 0.299 = 0.701 and white text.
            int buttonTextColor = darkness < 0.5 ? Color.BLACK : Color.WHITE;

            // Copying the current attributes first keeps the theme's window settings and changes
            // only the size: full width, with height wrapped to the content.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(dialog.getWindow().getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(params);

            // The button background is this layered drawable resource with its button_background
            // layer swapped for a rounded shape in the configured color.
            LayerDrawable layer = (LayerDrawable) current.getResources().getDrawable(DrawableIds.in_app_modal_notification_button);
            GradientDrawable shape = new GradientDrawable();
            final float scale = current.getResources().getDisplayMetrics().density;
            shape.setColor(buttonBgColor);
            // Truncated to whole pixels: at density 2.625, 7.875 becomes 7.
            int borderradius = (int) (3 * scale);
            shape.setCornerRadius(borderradius);
            layer.setDrawableByLayerId(ResIds.button_background, shape);

            Button buttonWithText = (Button) mainLayout.findViewById(ResIds.action_button);
            buttonWithText.setText(cta);
            buttonWithText.setTextColor(buttonTextColor);
            buttonWithText.setBackground(layer);

            TextView notification_title = (TextView) mainLayout.findViewById(ResIds.modal_title);
            notification_title.setText(title);
            notification_title.setTextColor(titleColor);

            TextView ss_notification_context = (TextView) mainLayout.findViewById(ResIds.modal_context);
            ss_notification_context.setText(context);
            ss_notification_context.setTextColor(contextColor);

            // Only the modal section of the shared layout is shown.
            LinearLayout fullLayout = (LinearLayout) mainLayout.findViewById(ResIds.modal_layout);
            fullLayout.setVisibility(View.VISIBLE);
            RelativeLayout halflayout = (RelativeLayout) mainLayout.findViewById(ResIds.strip_layout);
            halflayout.setVisibility(View.GONE);
            ImageView halfImage = (ImageView) mainLayout.findViewById(ResIds.full_image);
            halfImage.setVisibility(View.GONE);
            GradientDrawable backgroundShape = new GradientDrawable();
            backgroundShape.setColor(bgColor);

            // Unlike the button, the panel radius is rounded: 7.875 + 0.5 = 8.375, stored as 8.
            float finalRadius = 3 * scale;
            backgroundShape.setCornerRadius((int) (finalRadius + 0.5));
            fullLayout.setBackground(backgroundShape);

            ImageView ss_notification_close_btn = (ImageView) mainLayout.findViewById(ResIds.close_button);

            JSONObject mobile_notif_view_prop = new JSONObject();
            try {
                mobile_notif_view_prop.put("-", "-");
            } catch (JSONException e) {
            }

            // The view event is pushed before dialog.show().
            TargetActClient.getInstance().pushEvent("^mobile notif view - " + trigId, mobile_notif_view_prop);

            // Same launch logic as the strip: "1" opens "aact" as a URI and any other value loads
            // it as an Activity class; failures become click error events, and the dialog is
            // dismissed in every case.
            buttonWithText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    JSONObject mobile_notif_click_prop = new JSONObject();
                    try {
                        mobile_notif_click_prop.put("-", "-");
                    } catch (JSONException e) {
                    }

                    TargetActClient.getInstance().pushEvent("^mobile notif click - " + noti_id, mobile_notif_click_prop);

                    try {
                        if (actionType.equals("1")) {
                            Uri uriUrl = Uri.parse(actionUrl);
                            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                            current.startActivity(launchBrowser);
                        } else {
                            Intent intent = new Intent(current.getApplicationContext(), Class.forName(actionUrl));
                            current.startActivity(intent);
                        }
                    } catch (ActivityNotFoundException e) {
                        TargetActClient.logE(current, "NordaliaClient", "Unable to open activity", e);
                        JSONObject mobile_notif_error_prop = new JSONObject();
                        try {
                            mobile_notif_error_prop.put("error", "ActivityNotFound");
                        } catch (JSONException e2) {
                        }

                        TargetActClient.getInstance().pushEvent("^mobile notif click error - " + noti_id, mobile_notif_error_prop);
                    } catch (ClassNotFoundException e) {
                        TargetActClient.logE(current, "NordaliaClient", "Unable to open activity", e);
                        JSONObject mobile_notif_error_prop = new JSONObject();
                        try {
                            mobile_notif_error_prop.put("error", "ClassNotFound");
                        } catch (JSONException e2) {
                        }

                        TargetActClient.getInstance().pushEvent("^mobile notif click error - " + noti_id, mobile_notif_error_prop);
                    }
                    InAppNotifier.this.dismissSafely(dialog, noti_id);
                }
            });

            ss_notification_close_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONObject props = new JSONObject();
                    try {
                        props.put("-", "-");
                    } catch (JSONException e) {
                        TargetActClient.logD(current, "InAppModalNotification", "Unable to add custom properties to mobile notif client push event");
                    }

                    TargetActClient.getInstance().pushEvent("^mobile notif close - " + noti_id, props);
                    InAppNotifier.this.dismissSafely(dialog, noti_id);
                }
            });
        } catch (JSONException exception) {
            // The dialog has not been shown yet, so it is returned unshown after the error is
            // reported.
            TargetActClient.logD(current, "InAppModalNotification", "Unhandled JSON exception");
            TargetActClient.getInstance().reportError("^mobile notif view error - " + trigId, exception.getMessage());
            InAppNotifier.this.dismissSafely(dialog, trigId);
            return dialog;
        }

        dialog.show();
        return dialog;
    }

    /**
     * Entry point for the strip: stores the activity and its WindowManager, picks an overlay from
     * "nst", then fills and attaches it. It builds and adds views, so it has to run on the UI
     * thread.
     */
    public void show(Activity activity, Bundle paramDataMap) {
        this.activity = activity;
        this.windowManager = (WindowManager)this.activity.getSystemService(Context.WINDOW_SERVICE);


        String extras = paramDataMap.getString("mobile_notif");

        try {

            boolean isOffset = false;
            JSONObject json = new JSONObject(extras);

            String nst = json.getString("nst");
            // "2" selects the fixed pixel offset from the top; any other value selects the
            // half-screen margin.
            if (nst.equals("2"))
                isOffset = true;

            if (isOffset)
                overlayLayout = createOffsetOverlay();
            else
                overlayLayout = createMarginOverlay();
        } catch (JSONException e) {
            // Unparseable JSON or a missing "nst" is reported with the trigger id, and nothing is
            // built or shown.
            e.printStackTrace();
            TargetActClient.getInstance().reportError("^mobile notif view error - " + paramDataMap.getString("trig_id"), e.getMessage());
            return;
        }
        // Runs only after an overlay and its parameters were set above.
        showStrip(paramDataMap);
    }


    /**
     * Builds a dialog whose WebView renders the HTML in the "code" field and exposes the bridge
     * below to page scripts as "app". Link taps are intercepted by the WebViewClient, the view
     * event is sent when a page finishes loading, and any exception during setup reports an error
     * and returns the dialog unshown.
     */
    public Dialog createWebViewDialog(final Activity activity, final Bundle extras) {

        final Dialog dialog = new Dialog(activity, ResStyles.InAppWebViewNotificationDialog);
        dialog.setContentView(RemoteLayouts.webview_notification_dialog);
        final RelativeLayout mainLayout = (RelativeLayout) dialog.findViewById(ResIds.notification_main_layout);

        final WebView wv = (WebView) mainLayout.findViewById(ResIds.web_view);
        // JavaScript must be enabled for page scripts to reach the "app" bridge; DOM storage gives
        // them localStorage.
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setDomStorageEnabled(true);

        String trigId = null;
        try {
            trigId = extras.getString("trig_id");
            JSONObject json = new JSONObject(extras.getString("mobile_notif"));
            trigId = extras.getString("trig_id");
            final String noti_id = trigId;
            final String actionType = json.getString("typeofact");

            final ImageView ss_notification_close_btn = mainLayout.findViewById(ResIds.close_button);

            // Close icon rule: an absent "icon_style", or any value other than "1", shows it; "1"
            // hides it.
            if (!json.has("icon_style")) {
                ss_notification_close_btn.setVisibility(View.VISIBLE);
                TargetActClient.logD(activity, "WebViewNotifications", "Showing default close icon as icon_style is not present");
            } else {
                boolean hasToShowIcon = true;
                String iconStyle = json.getString("icon_style");
                if (iconStyle != null && iconStyle.equals("1")) {
                    hasToShowIcon = false;
                }

                if (hasToShowIcon) {
                    ss_notification_close_btn.setVisibility(View.VISIBLE);
                    TargetActClient.logD(activity, "WebViewNotifications", "Showing default close icon");
                } else {
                    ss_notification_close_btn.setVisibility(View.GONE);
                    TargetActClient.logD(activity, "WebViewNotifications", "Not showing default close icon");
                }
            }

            ss_notification_close_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONObject props = new JSONObject();
                    try {
                        props.put("-", "-");
                    } catch (JSONException e) {
                        TargetActClient.logD(activity, "WebViewNotifications", "Unable to add custom properties to mobile notif client push event");
                    }

                    TargetActClient.getInstance().pushEvent("^mobile notif close - " + noti_id, props);
                    dismissSafely(dialog, noti_id);
                }
            });

            wv.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String urlNewString) {

                    Uri uri = Uri.parse(urlNewString);
                    TargetActClient.logD(activity, "WebViewNotifications", "Found url with scheme " + uri.getScheme());

                    // Any link with a non-empty scheme other than "data" counts as an action: it
                    // is recorded as a click with its URL, opened outside the WebView, and the
                    // dialog is dismissed; returning true stops the WebView from loading it.
                    if (uri.getScheme() != null && !uri.getScheme().isEmpty() && !uri.getScheme().equalsIgnoreCase("data")) {
                        JSONObject mobile_notif_click_prop = new JSONObject();
                        try {
                            mobile_notif_click_prop.put("url", urlNewString);
                        } catch (JSONException e) {
                            TargetActClient.logD(activity, "WebViewNotifications", "Unable to add custom properties to the mobile notif click push event");
                        }
                        TargetActClient.getInstance().pushEvent("^mobile notif click - " + noti_id, mobile_notif_click_prop);
                        try {
                            // The mapping here is the reverse of the strip, image and modal
                            // handlers: "1" treats the link as an Activity class name, and any
                            // other value opens it with ACTION_VIEW.
                            if (!actionType.equals("1")) {
                                TargetActClient.logD(activity, "WebViewNotifications", "Opening the url " + urlNewString);
                                Uri uriUrl = Uri.parse(urlNewString);
                                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                                activity.startActivity(launchBrowser);
                            } else {
                                TargetActClient.logD(activity, "WebViewNotifications", "Opening the activity " + urlNewString);
                                Intent intent = new Intent(activity.getApplicationContext(), Class.forName(urlNewString));
                                activity.startActivity(intent);
                            }
                            dismissSafely(dialog, noti_id);
                            return true;
                        } catch (ActivityNotFoundException e) {
                            TargetActClient.logE(activity, "NordaliaClient", "Unable to open activity", e);
                            JSONObject mobile_notif_error_prop = new JSONObject();
                            try {
                                mobile_notif_error_prop.put("error", "ActivityNotFound");
                            } catch (JSONException e2) {
                                TargetActClient.logD(activity, "WebViewNotifications", "Unable to send custom properties while capturing mobile notif click error with exception " + e2);
                            }

                            TargetActClient.getInstance().pushEvent("^mobile notif click error - " + noti_id, mobile_notif_error_prop);
                        } catch (ClassNotFoundException e) {
                            TargetActClient.logE(activity, "NordaliaClient", "Unable to open activity", e);
                            JSONObject mobile_notif_error_prop = new JSONObject();
                            try {
                                mobile_notif_error_prop.put("error", "ClassNotFound");
                            } catch (JSONException e2) {
                                TargetActClient.logD(activity, "WebViewNotifications", "Unable to send custom properties while capturing mobile notif click error with exception " + e2);
                            }

                            TargetActClient.getInstance().pushEvent("^mobile notif click error - " + noti_id, mobile_notif_error_prop);
                        } catch (Exception e) {
                            // Any other exception dismisses the dialog and returns false, so the
                            // WebView is left to handle the URL itself.
                            TargetActClient.logD(activity, "WebViewNotifications", "Unable to open url " + urlNewString);
                            dismissSafely(dialog, noti_id);
                            return false;
                        }

                        // Also reached after a missing handler or class was reported; the dialog
                        // is still dismissed and the WebView does not load the link.
                        dismissSafely(dialog, noti_id);
                        return true;
                    } else {
                        // A link with no scheme or a "data" scheme is still recorded as a click
                        // and dismisses the dialog, but returns false so the WebView loads it.
                        JSONObject mobile_notif_click_prop = new JSONObject();
                        try {
                            mobile_notif_click_prop.put("url", urlNewString);
                        } catch (JSONException e) {
                            TargetActClient.logD(activity, "WebViewNotifications", "Unable to add custom properties to the mobile notif click push event");
                        }
                        TargetActClient.getInstance().pushEvent("^mobile notif click - " + noti_id, mobile_notif_click_prop);
                        dismissSafely(dialog, noti_id);
                        TargetActClient.logD(activity, "WebViewNotifications", "Invalid url or raw html with scheme data found");
                        return false;
                    }
                }

                // Fires for each finished load, so the view event can be sent more than once if
                // the page navigates; the logged URL is cut to 100 characters because for data
                // loads it can hold the whole encoded page.
                @Override
                public void onPageFinished(WebView view, String url) {

                    if (url.length() > 100) {
                        TargetActClient.logD(activity, "WebViewNotifications", "Finished loading the page with html content " + url.substring(0, 100));
                    } else {
                        TargetActClient.logD(activity, "WebViewNotifications", "Finished loading the page with html content " + url);
                    }

                    JSONObject mobile_notif_view_prop = new JSONObject();
                    try {
                        mobile_notif_view_prop.put("-", "-");
                    } catch (JSONException e) {
                        TargetActClient.logD(activity, "WebViewNotifications", "Unable to add custom properties to the mobile notif view push event");
                    }

                    TargetActClient.getInstance().pushEvent("^mobile notif view - " + noti_id, mobile_notif_view_prop);
                }
            });

            // Registered before loadData so the first page already sees window.app; the bridge
            // gets the same trigger id, action type and dialog as the handlers above.
            wv.addJavascriptInterface(new WebViewJsBridge(activity, noti_id, actionType, dialog), "app");
            // The HTML is base64-encoded before loading, so characters such as '#' or '%' in the
            // markup are not read as URL syntax; getBytes uses the platform default charset.
            wv.loadData(Base64.encodeToString(json.getString("code").getBytes(), Base64.NO_PADDING), "text/html", "base64");
        } catch (Exception exception) {
            // Catches every exception, including a missing "code" or "typeofact", and returns the
            // dialog unshown after reporting the error.
            TargetActClient.logD(activity, "WebViewNotifications", "Found an exception " + exception);
            TargetActClient.getInstance().reportError("^mobile notif view error - " + trigId, exception.getMessage());
            dismissSafely(dialog, trigId);
            return dialog;
        }
        dialog.show();
        return dialog;
    }

    /**
     * Dismisses only a showing dialog whose host Activity is still alive; otherwise it does
     * nothing. Every dialog close in this class goes through here.
     */
    public void dismissSafely(Dialog dialog,String trigId) {
        // Check if the activity associated with the dialog is still present or not
        if (dialog != null && dialog.isShowing()) {
            // A Dialog wraps the context it was built with in a themed wrapper, so the base
            // context is the Activity passed to the builder.
            Context context = ((ContextWrapper) dialog.getContext()).getBaseContext();
            if (context instanceof Activity) {
                // Dismissing a dialog whose Activity is finishing or destroyed can throw because
                // its window is gone, so the dialog is left alone instead.
                if (((Activity) context).isFinishing() || ((Activity) context).isDestroyed()) {
                    return;
                }
            }
            dismissDialog(dialog, trigId);
        }
    }

    /**
     * Dismisses directly; an IllegalArgumentException, raised when the dialog's window is no
     * longer attached, becomes a dismiss error event carrying the exception message.
     */
    public void dismissDialog(Dialog dialog, String trigId) {
        try {
            dialog.dismiss();
        } catch (IllegalArgumentException e) {
            JSONObject mobile_notif_error_prop = new JSONObject();
            try {
                mobile_notif_error_prop.put("error", e.getMessage());
            } catch (JSONException ignored) {
            }

            TargetActClient.getInstance().pushEvent("^mobile notif dismiss error - " + trigId, mobile_notif_error_prop);
        }
    }

    /**
     * Methods exposed to page scripts as window.app; calls arrive on a WebView background thread,
     * not the UI thread. Calls that leave the page (toast, close, deep link) end by dismissing the
     * dialog, while pushEvent and pushVisProps forward data and leave it open.
     */
    private class WebViewJsBridge {
        private String logTag = "WebViewJSInterface";
        private Activity activity;
        private String trigId;
        private String actionType;
        private Dialog dialog;

        /**
         * Reports a malformed bridge call as a click error event for this trigger.
         */
        private void reportInvalidEvent() {
            JSONObject mobile_notif_error_prop = new JSONObject();
            try {
                mobile_notif_error_prop.put("error", "Invalid event/prop");
            } catch (JSONException e) {
                TargetActClient.logD(activity, logTag, "Unable to send custom properties while capturing custom mobile notif click event " + e);
            }

            TargetActClient.getInstance().pushEvent("^mobile notif click error - " + trigId, mobile_notif_error_prop);
        }

        /**
         * Captures the dialog's context so every bridge call logs, launches and reports against
         * the same Activity and trigger.
         */
        private WebViewJsBridge(Activity activity, String trigId, String actionType, Dialog dialog) {
            this.activity = activity;
            this.trigId = trigId;
            this.actionType = actionType;
            this.dialog = dialog;
        }

        /**
         * Shows a toast with the given text, long or short, then closes the dialog:
         * app.makeToast('Saved', false) shows a short toast.
         */
        @JavascriptInterface
        public void makeToast(String message, boolean lengthLong) {
            Toast.makeText(activity, message, (lengthLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT)).show();

            dismissSafely(dialog, trigId);
        }

        /**
         * Lets the page close the dialog; no click or close event is recorded on this path.
         */
        @JavascriptInterface
        public void closeWebView() {
            TargetActClient.logD(activity, logTag, "Closing the webview");
            dismissSafely(dialog, trigId);
        }

        /**
         * Script-side equivalent of a link tap: records a click with the URL, opens it with the
         * same reversed "typeofact" mapping as the WebViewClient, and dismisses the dialog
         * whatever the outcome.
         */
        @JavascriptInterface
        public void openDeepLink(String url) {

            TargetActClient.logD(activity, logTag, "Opening deeplink url " + url);

            JSONObject mobile_notif_click_prop = new JSONObject();
            try {
                mobile_notif_click_prop.put("url", url);
            } catch (JSONException e) {
                TargetActClient.logD(activity, logTag, "Unable to add custom properties to the webview notif click push event");
            }

            TargetActClient.getInstance().pushEvent("^mobile notif click - " + trigId, mobile_notif_click_prop);

            try {
                if (!actionType.equals("1")) {
                    TargetActClient.logD(activity, logTag, "Opening the url " + url);
                    Uri uriUrl = Uri.parse(url);
                    Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                    activity.startActivity(launchBrowser);
                } else {
                    TargetActClient.logD(activity, logTag, "Opening the activity " + url);
                    Intent intent = new Intent(activity.getApplicationContext(), Class.forName(url));
                    activity.startActivity(intent);
                }
            } catch (ActivityNotFoundException e) {
                TargetActClient.logE(activity, "NordaliaClient", "Unable to open activity", e);
                JSONObject mobile_notif_error_prop = new JSONObject();
                try {
                    mobile_notif_error_prop.put("error", "ActivityNotFound");
                } catch (JSONException e2) {
                    TargetActClient.logD(activity, logTag, "Unable to send custom properties while capturing mobile notif click error with exception " + e2);
                }

                TargetActClient.getInstance().pushEvent("^mobile notif click error - " + trigId, mobile_notif_error_prop);
            } catch (ClassNotFoundException e) {
                TargetActClient.logE(activity, "NordaliaClient", "Unable to open activity", e);
                JSONObject mobile_notif_error_prop = new JSONObject();
                try {
                    mobile_notif_error_prop.put("error", "ClassNotFound");
                } catch (JSONException e2) {
                    TargetActClient.logD(activity, logTag, "Unable to send custom properties while capturing mobile notif click error with exception " + e2);
                }

                TargetActClient.getInstance().pushEvent("^mobile notif click error - " + trigId, mobile_notif_error_prop);
            } catch (Exception e) {
                // Any other failure is only logged; the dialog is still dismissed below.
                TargetActClient.logD(activity, logTag, "Unable to open url " + url);
            }

            dismissSafely(dialog, trigId);
        }

        /**
         * Forwards a custom event from the page. The name must be non-empty and params must parse
         * as a JSON object: app.pushEvent('signup', '{"plan":"pro"}') is forwarded, while
         * app.pushEvent('signup', 'pro') or an empty name falls through to an invalid event
         * report.
         */
        @JavascriptInterface
        public void pushEvent(String event, String params) {
            TargetActClient.logD(activity, logTag, "Sending custom event " + event + " with params " + params);

            if (event != null && !event.isEmpty() && params != null) {
                try {
                    JSONObject jsonParams = new JSONObject(params);
                    TargetActClient.getInstance().pushEvent(event, jsonParams);
                    return;
                } catch (JSONException exception) {
                    TargetActClient.logD(activity, logTag, "Invalid json params " + params + " found for event " + event);
                }
            }
            reportInvalidEvent();
        }

        /**
         * Forwards a visitor property. Params are first tried as a JSON object; failing that, the
         * raw string is sent with its double quotes removed. Only an empty name, null params or a
         * failure in the string path leads to the invalid report.
         */
        @JavascriptInterface
        public void pushVisProps(String prop_val, String prop_ob) {

            TargetActClient.logD(activity, logTag, "Sending visitor properties " + prop_ob + " for prop "+ prop_val);

            if (prop_val != null && !prop_val.isEmpty() && prop_ob != null) {
                try {
                    JSONObject jsonParams = new JSONObject(prop_ob);
                    TargetActClient.getInstance().pushProperty(prop_val, jsonParams);
                    return;
                } catch (JSONException exception) {
                    TargetActClient.logD(activity, logTag, "Invalid json params found with exception " + exception.toString());
                    TargetActClient.logD(activity, logTag, "Trying params as string");
                    try{
                         // Every double quote is stripped, not just the outer pair: '"gold"'
                         // becomes gold and 'say "hi"' becomes say hi.
                         String param = prop_ob.replace("\"","");
                         TargetActClient.getInstance().pushProperty(prop_val, param);
                        return;
                    }catch( Exception e){
                        TargetActClient.logD(activity, logTag, "Invalid params found with exception" + e.toString());
                    }
                }
            }
            reportInvalidEvent();
        }
    }
}
