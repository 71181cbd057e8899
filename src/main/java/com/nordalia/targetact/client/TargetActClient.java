package com.nordalia.targetact.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Window;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import com.nordalia.targetact.client.pushamplify.PushAmplifyUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import support.CustomActionListener;
import support.EventListener;
import support.GamoogaException;
import support.InAppDialog;
import support.MessageListener;
import support.R;

/**
 * The permission callback continues geofence setup once fine location is granted; it reacts only
 * to results that carry permissionRequestCode.
 */
public class TargetActClient implements ActivityCompat.OnRequestPermissionsResultCallback {

    final static private String TAG = "NordaliaClient";
    /**
     * Monitor used when showMobileNotif copies the top activity into currentActivity and when
     * onActivityDestroyed clears topActivityRef, so that a destroyed activity is not picked up
     * between the check and the copy.
     */
    private static final Object lock = new Object();
    // singleton instance
    private static final TargetActClient instance = new TargetActClient();
    /**
     * Null until isDevel first reads NORDALIA_DEVEL; after that the answer is fixed for the
     * process and decides whether logD and logE print anything.
     */
    static private Boolean develMode = null;
    /**
     * Null until startMotionSensor first decides; later calls reuse the cached answer even if ADB
     * is switched off.
     */
    static private Boolean motionEventEnabled = null;
    /**
     * Holds decoded in-app images under the key that showMobileNotif puts into the bundle as
     * "image_key", so the notifier only gets a short string through the Bundle.
     */
    static public HashMap<String, Bitmap> imageBitmaps = new HashMap<String, Bitmap>();
    private static SensorManager sensorManager = null;
    private static Sensor accelerometer;
    /**
     * Request code for the fine-location prompt; onRequestPermissionsResult ignores results that
     * carry any other code.
     */
    static int permissionRequestCode = 999;
    /**
     * Saved to prefs as "geofence_version" together with oldCity as "old_city" after geofences are
     * added.
     */
    static private int geofenceVersion = 0;
    static private String cityName = null;
    static private String oldCity = null;
    private static ShakeDetector shakeDetector;
    /**
     * Both timeouts stay 0 until initializeClient reads them, and both come from the same
     * meta-data key; for HttpURLConnection a 0 means no timeout.
     */
    private static int connectTimeout = 0;
    private static int readTimeout = 0;
    /**
     * Weak so that a finished activity can still be collected; it is set on init with an Activity
     * and on every resume, and cleared only when that same activity is destroyed.
     */
    static WeakReference<Activity> topActivityRef;
    /**
     * Set by initVisitor and replaced by a successful identity change; each pending-message poll
     * keeps running only while this still equals the id it started with.
     */
    protected String visitorId;
    /**
     * Current time in milliseconds followed by a random number from 0 to 9999, made again on each
     * initVisitor call and sent with events and polls.
     */
    protected String sessionId;

    private Context appContext;

    private String companyId;
    private String sdkKey;
    private boolean isDev = false;
    private String beServer;
    private String visServer;
    private String gcmSenderId;
    private String evbkServer;
    /**
     * The "__nordalia" preferences file; it holds vid, dvid, vis_info, uniqueId, pushRegId,
     * appVersion, channel_data, geofence_version and old_city.
     */
    private SharedPreferences prefs;
    private boolean initialized = false;
    private boolean isFirstVisit;
    private String scheme = "https";
    private Activity currentActivity = null;
    /**
     * Each entry starts with a one-character kind ('e' event, 'v' or 'r' property, 'i' identity)
     * followed by its payload; producers add under this object's monitor and call notify to wake
     * the consumer thread.
     */
    private Deque<String> eventQueue;
    private Thread eventQueueThread;
    private Thread visitorInitThread;
    /**
     * Three characters taken from a random UUID; httpGet appends it as the "t" parameter to every
     * request this instance makes.
     */
    private final String sessionTag = UUID.randomUUID().toString().substring(0, 3);
    /**
     * Makes sure the lifecycle tracker is registered only once, whichever kind of context arrives
     * first.
     */
    private boolean topActivitySet = false;
    private boolean visitorReady = false;
    /**
     * -1 means not read yet; isPushAmplifyEnabled then caches 1 or 0 for the rest of the process.
     */
    private int pushEnabledStateFlag = -1;

    // geofencing
    private Intent geofenceIntent;
    private GeofencingClient geofencingClient;
    private PendingIntent geofencePendingIntent;
    /**
     * Read by buildGeofencingRequest each time onConnected adds geofences.
     */
    protected ArrayList<Geofence> geofences;
    private FusedLocationProviderClient fusedLocationClient;
    protected LocationRequest locationRequest;
    private Location lastLocation;

    private final int maxRetries = 45;
    /**
     * Back-off wait of the event consumer in milliseconds; retryPushEvent doubles it on failure
     * and resets it to 100 after a success.
     */
    private int sleepTime = 100;
    /**
     * Back-off wait of the pending-message poll, shared by every poll thread this instance starts.
     */
    private int retryDelay = 2000;

    /**
     * Weak references, so the app has to keep its own strong reference to the listener or
     * callbacks stop quietly once it is collected.
     */
    private WeakReference<CustomActionListener> customActionRef = null;
    private WeakReference<EventListener> eventListenerRef = null;
    private MessageListener messageListener = null;

    /**
     * Event names that pushEventInternal forwards to the event listener; setEventListener replaces
     * it with a copy of the caller's list.
     */
    private List trackedEvents = new ArrayList();
    /**
     * Developer dialog opened on shake; it is dismissed and dropped when any activity stops.
     */
    private InAppDialog inAppDialog = null;
    /**
     * Null before the first initializeClient; afterwards it records whether a "started session"
     * event has been asked for, so a later init call can still add one.
     */
    private Boolean ctrEventPushed = null;

    protected boolean listenerReady = false;

    /**
     * The only instance is the eager static one returned by getInstance.
     */
    protected TargetActClient() {
    }

    /**
     * Passes the key on to PushNotificationHandler; imageBitmaps in this class is left as it is.
     */
    public static void clearBitmapCache(String key) {
        PushNotificationHandler.clearBitmapCache(key);
    }

    /**
     * The action's "r" string picks the handler and its "args" object carries the parameters;
     * unknown types do nothing. A missing key throws JSONException, which is logged, so only this
     * action is skipped and the caller's loop goes on. Example:
     * {"r":"custom_action","args":{"k":1}} passes the string {"k":1} to onCustomAction.
     */
    private void dispatchAction(String triggeredId, JSONObject action, JSONObject data) {
        try {
            String actionType = action.getString("r");
            if (actionType.equals("show_notif")) {
                showWebNotif(triggeredId, action.getJSONObject("args").getString("nid"),
                        action.getJSONObject("args").getString("notif"));
            } else if (actionType.equals("show_mobile_notif")) {
                showMobileNotif(triggeredId, action.getJSONObject("args").getString("mnid"),
                        action.getJSONObject("args").getJSONObject("mobile_notif"));
            } else if (actionType.equals("custom_action")) {
                // Nothing happens if no listener was set or if it has been collected.
                if (customActionRef != null && customActionRef.get() != null) {
                    customActionRef.get().onCustomAction(action.getJSONObject("args").toString());
                }
            }
        } catch (JSONException e) {
            logE(appContext, TAG, "Error processing action", e);
        }
    }

    /**
     * Shake detection is on only with ADB enabled and NORDALIA_MOTION_EVENT set to "yes" in any
     * case. The decision is cached in a static for the process. Each call makes a new
     * ShakeDetector; onActivityResumed registers it.
     */
    private void startMotionSensor(final WeakReference<Activity> activityRef) {
        if (motionEventEnabled == null) {
            // Read once: ADB must be on, and NORDALIA_MOTION_EVENT must be a string meta-data
            // value.
            motionEventEnabled = Settings.Secure.getInt(appContext.getContentResolver(),
                    Settings.Global.ADB_ENABLED, 0) == 1
                    && readMetaData(appContext, "NORDALIA_MOTION_EVENT") != null
                    && readMetaData(appContext, "NORDALIA_MOTION_EVENT").equalsIgnoreCase("yes");
        }
        if (!motionEventEnabled || activityRef == null || activityRef.get() == null)
            return;
        // onActivityPaused and onActivityStopped null the manager and sensor, so they are fetched
        // again here on the next resume.
        if (sensorManager == null) {
            sensorManager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
        }
        if (accelerometer == null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        // Replaces any earlier detector; this method only builds it, and onActivityResumed
        // registers it with the accelerometer right after this call has set sensorManager.
        shakeDetector = new ShakeDetector();
        logD(appContext, TAG, " :::  Sensor inited");
        shakeDetector.setListener(new ShakeDetector.ShakeListener() {

            @Override
            public void onShake(boolean isShaked) {
                if (isShaked) {
                    // showDevDialog also requires developer options to be on, so a shake alone
                    // opens nothing.
                    showDevDialog(activityRef);
                }
            }
        });
    }

    /**
     * The "nst" value picks the style: 0 modal, 1 image, 2 or 3 strip, 4 web view; other values
     * load nothing on screen. Styles 1 to 3 download "iurl" on the calling thread, which is the
     * poll thread, before any UI work is posted. Any failure along the way, whether JSON, network
     * or decoding, ends in the outer catch and is reported as an error event for this trigger.
     */
    private void showMobileNotif(final String triggeredId, String mnid, JSONObject mobileNotif) {
        Log.i(TAG, "Show mobile notif " + triggeredId + " " + mnid + " " + mobileNotif.toString());
        try {
            final Bundle bundle = new Bundle();
            bundle.putString("mobile_notif", mobileNotif.toString());
            bundle.putString("trig_id", triggeredId);
            final InAppNotifier inAppNotifierService = new InAppNotifier();
            String nst = mobileNotif.getString("nst");
            if (nst.equals("1") || nst.equals("2") || nst.equals("3")) {
                // the bitmap is kept in imageBitmaps and only its key goes into the bundle
                java.io.InputStream imageStream = new java.net.URL(mobileNotif.getString("iurl")).openStream();
                Bitmap image = BitmapFactory.decodeStream(imageStream);
                imageStream.close();
                // The key joins the current millisecond count with a random number below 10000;
                // for example time 5000 and random 42 give "500042".
                String imageKey = String.valueOf(System.currentTimeMillis())
                        + String.valueOf(new Random().nextInt(10000));
                bundle.putString("image_key", imageKey);
                imageBitmaps.put(imageKey, image);
            }

            // A live topActivityRef wins; otherwise currentActivity keeps whatever
            // onActivityResumed stored last.
            if (topActivityRef == null || topActivityRef.get() == null) {
                logD(appContext, TAG,
                        "TAC client may not be initialized with base activity or application context!");
            } else {
                Log.i(TAG, "Using activity '" + topActivityRef.get().getPackageName() + "."
                        + topActivityRef.get().getLocalClassName() + "' to show in-app notification");
                synchronized (lock) {
                    currentActivity = topActivityRef.get();
                }
            }

            if (currentActivity != null) {
                // Each runnable shows on the activity taken here, since another trigger's run may
                // clear currentActivity first.
                final Activity shownActivity = currentActivity;
                // The modal, image and web-view runnables clear currentActivity whether showing
                // works or fails, so a later trigger needs topActivityRef or a new resume to find
                // an activity; the strip branch leaves it set.
                if (nst.equals("0")) {
                    Log.i(TAG, "Starting modalNotification Dialog");
                    currentActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                inAppNotifierService.createModalDialog(shownActivity, bundle);
                            } catch (Throwable th) {
                                try {
                                    // The stack frames are joined, one per line, and sent as the
                                    // "error" property of an event named after this trigger.
                                    String stackTrace = "";
                                    for (StackTraceElement e : th.getStackTrace()) {
                                        stackTrace = stackTrace + e.toString() + "\n";
                                    }
                                    reportError("^mobile notif launching error - " + triggeredId, stackTrace);
                                    Log.w(TAG, "Activity may be in state transition: " + stackTrace);
                                } finally {
                                    currentActivity = null;
                                }
                            }
                            currentActivity = null;
                        }
                    });
                } else if (nst.equals("1")) {
                    Log.i(TAG, "Starting inAppImageNotification Dialog");
                    currentActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                inAppNotifierService.createImageDialog(shownActivity, bundle);
                            } catch (Throwable th) {
                                try {
                                    String stackTrace = "";
                                    for (StackTraceElement e : th.getStackTrace()) {
                                        stackTrace = stackTrace + e.toString() + "\n";
                                    }
                                    reportError("^mobile notif launching error - " + triggeredId, stackTrace);
                                    Log.w(TAG, "Activity may be in state transition: " + stackTrace);
                                } finally {
                                    currentActivity = null;
                                }
                            }
                            currentActivity = null;
                        }
                    });
                } else if (nst.equals("2") || nst.equals("3")) {
                    Log.i(TAG, "Starting inAppStripNotification Dialog");
                    currentActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {

                                inAppNotifierService.show(shownActivity, bundle);
                            } catch (Throwable th) {
                                String stackTrace = "";
                                for (StackTraceElement e : th.getStackTrace()) {
                                    stackTrace = stackTrace + e.toString() + "\n";
                                }
                                reportError("^mobile notif launching error - " + triggeredId, stackTrace);
                                Log.w(TAG, "Activity may be in state transition: " + stackTrace);
                            }
                        }
                    });
                } else if (nst.equals("4")) {
                    Log.i(TAG, "Starting webview based notifications");
                    currentActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                inAppNotifierService.createWebViewDialog(shownActivity, bundle);
                            } catch (Throwable th) {
                                try {
                                    String stackTrace = "";
                                    for (StackTraceElement e : th.getStackTrace()) {
                                        stackTrace = stackTrace + e.toString() + "\n";
                                    }
                                    reportError("^mobile notif launching error - " + triggeredId, stackTrace);
                                    Log.w(TAG, "Activity may be in state transition: " + stackTrace);
                                } finally {
                                    currentActivity = null;
                                }
                            }
                            currentActivity = null;
                        }
                    });
                }
            } else {
                // Without an activity the notification is dropped, not queued, and only this error
                // event records it.
                reportError("^mobile notif launching error - " + triggeredId, "_topActivity is not registered");
                logD(appContext, TAG, "No top activity, not showing in-app notification");
            }
        } catch (Throwable e) {
            reportError("^mobile notif launching error - " + triggeredId, e.getMessage());
            Log.i(TAG, "Error in launching in-app notification activity", e);
        }

    }

    /**
     * Every "show_notif" action ends here and is only logged.
     */
    private void showWebNotif(String triggeredId, String nid, String string) {
        // web based notifications are not supported
        logD(appContext, TAG, "Showing web notif not supported");
    }

    /**
     * Callers pass their success flag as needRetry. When it is false the item goes back to the
     * head of the queue so it is sent again before newer items, and the thread waits. Waits run
     * 100, 200, 400 and so on up to 51200 ms, then one wait of 102400 ms, after which the value is
     * capped at 60000. A non-positive value is set to 2000 and doubled to 4000 without waiting.
     */
    private void retryPushEvent(boolean needRetry, String event) {
        if (!needRetry) {
            try {
                synchronized (eventQueue) {
                    eventQueue.addFirst(event);
                }
                logD(appContext, TAG, " sleep time: " + sleepTime);
                if (sleepTime > 0) {
                    Thread.sleep(sleepTime);
                } else {
                    sleepTime = 2000;
                }

                sleepTime = sleepTime < 60000 ? sleepTime * 2 : 60000;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            sleepTime = 100;
        }
    }

    /**
     * -12345 stands for a failed package lookup; the code stored with a push id is compared
     * against this value in getStoredPushRegId.
     */
    private int getAppVersionCode() {
        try {
            return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -12345;
        }

    }

    /**
     * Polling is on unless NORDALIA_INAPP_NOTIF is "no" in any case.
     */
    private void startPendingMessagePoll() {
        if (!(readMetaData(appContext, "NORDALIA_INAPP_NOTIF") != null
                && readMetaData(appContext, "NORDALIA_INAPP_NOTIF").equalsIgnoreCase("no"))) {
            new Thread() {
                @Override
                public void run() {
                    // The id is captured once, so an identity change that replaces visitorId ends
                    // this thread after its current round while a new poll starts for the new id.
                    String oldVisitorId = visitorId;
                    Random random = new Random();
                    random.setSeed(System.currentTimeMillis());
                    while (oldVisitorId.equals(visitorId)) {
                        boolean success = false;
                        try {
                            // When there is no network, success stays false, so this round also
                            // waits in the back-off below.
                            if (isNetworkAvailable()) {
                                // The z parameter joins the current milliseconds with a random
                                // int, which may be negative, so each poll URL is different.
                                String url = scheme + "://" + evbkServer + "/pm/" + "?c="
                                        + companyId + "&v=" + oldVisitorId + "&s=" + sessionId + "&t=abc&z=" + System.currentTimeMillis()
                                        + random.nextInt();
                                String response = httpGet(url).getString("response");
                                logD(appContext, TAG, "Got reponse for /pm/: " + response);
                                // An empty body means there are no pending triggers; the round
                                // still counts as a success.
                                if (!response.equals("")) {
                                    // Each trigger carries its id in "t", its actions in the array
                                    // "a" and an object "d"; every action is dispatched in order
                                    // with the trigger's id.
                                    JSONArray triggers = new JSONArray(response);
                                    for (int i = 0; i < triggers.length(); i++) {
                                        JSONObject trigger = triggers.getJSONObject(i);
                                        for (int j = 0; j < trigger.getJSONArray("a").length(); j++) {
                                            dispatchAction(trigger.getString("t"), trigger.getJSONArray("a").getJSONObject(j),
                                                    trigger.getJSONObject("d"));
                                        }
                                    }
                                }
                                success = true;
                                // The gap between successful polls is 100 ms.
                                Thread.sleep(100);
                            }
                        } catch (InterruptedException e) {
                        } catch (IOException | JSONException e) {
                            logE(appContext, TAG, "Error getting pending messages", e);
                        } finally {
                            // A failed round waits retryDelay and then doubles it: 2000, 4000,
                            // 8000, 16000, 32000 ms. When the doubled value becomes 64000, which
                            // is over 60000, the thread returns, so five failures in a row end
                            // polling until a new poll is started.
                            if (!success) {
                                try {
                                    Thread.sleep(retryDelay);
                                    retryDelay *= 2;
                                    if (retryDelay > 60000) {
                                        return;
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                retryDelay = 2000;
                            }
                        }
                    }
                    logD(appContext, TAG, "Visitor id changed from: " + oldVisitorId + " to:" + visitorId
                            + ", so stopping /pm/");
                }
            }.start();
        }
    }

    /**
     * Returns null when the app's own package cannot be found.
     */
    private String getAppVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uses the label resource when there is one, otherwise the plain label from the manifest.
     */
    public static String getAppLabel(Context ctx) {
        ApplicationInfo applicationInfo = ctx.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : ctx.getString(stringId);
    }

    /**
     * Returns null when the package lookup fails, when there is no meta-data bundle or when the
     * key is missing. Bundle.getString also returns null for a value the manifest stored as a
     * number or boolean, so those keys must hold text.
     */
    static String readMetaData(Context ctx, String key) {
        try {
            ApplicationInfo app = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;

            if (bundle != null) {
                return bundle.getString(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return null;
    }

    /**
     * Returns the cached intent once onConnected has stored it. Request code 0 with
     * FLAG_UPDATE_CURRENT means repeated builds resolve to the same broadcast, which lets
     * removeGeofences find earlier registrations.
     */
    private PendingIntent createGeofencePendingIntent() {
        if (geofencePendingIntent != null) {
            return geofencePendingIntent;
        }
        geofenceIntent = new Intent(appContext, GeofenceBroadcastReceiver.class);
        return PendingIntent.getBroadcast(appContext, 0, geofenceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private GeofencingRequest buildGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // With INITIAL_TRIGGER_ENTER, a device that is already inside a fence gets an enter
        // transition as soon as the fences are added.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geofences);
        return builder.build();
    }

    public static TargetActClient getInstance() {
        return instance;
    }

    /**
     * Appends the instance's session tag as "t" and returns a JSON object holding "code" and
     * "response", the body lines joined with no line breaks. IOException is thrown on to the
     * caller; HttpURLConnection also raises it from getInputStream when the status is an error, so
     * callers see HTTP failures as IOException. Any other exception is logged and the error body,
     * if there is one, is returned with the code.
     */
    private JSONObject httpGet(String url) throws IOException {

        JSONObject ret = new JSONObject();
        InputStream in = null;
        HttpURLConnection urlConnection = null;
        int responseCode = -1;

        try {

            Uri uri = Uri.parse(url);
            uri = uri.buildUpon().appendQueryParameter("t", sessionTag).build();
            url = uri.toString();
            logD(appContext, TAG, "Url call: " + url);
            URL requestedUrl = new URL(url);
            urlConnection = (HttpURLConnection) requestedUrl.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            // Poll URLs on the built-in default events host get no timeouts; every other URL,
            // including /pm/ on a host set through NORDALIA_EVBKSERVER, uses the configured
            // values.
            if (!url.contains("https://events.tracker.example/pm/")) {
                urlConnection.setConnectTimeout(connectTimeout);
                urlConnection.setReadTimeout(readTimeout);
            }
            // The code is read before the body so that the error path below can still report it.
            responseCode = urlConnection.getResponseCode();
            in = urlConnection.getInputStream();

            BufferedReader r = new BufferedReader(new InputStreamReader(in));
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                total.append(line);
            }

            try {
                ret.put("code", responseCode);
                ret.put("response", total.toString());

            } catch (JSONException e) {
                logD(appContext, TAG, "Json exception in _make_http_get " + e);
            }
        } catch (Exception e) {
            if (e instanceof IOException) {
                throw e;
            } else {
                try {
                    StringBuilder total = new StringBuilder();
                    if (urlConnection != null) {
                        InputStream er = urlConnection.getErrorStream();
                        if (er != null) {
                            BufferedReader r = new BufferedReader(new InputStreamReader(er));
                            String line;
                            while ((line = r.readLine()) != null) {
                                total.append(line);
                            }
                        }
                    }
                    ret.put("code", responseCode);
                    ret.put("response", total.toString());
                    logE(appContext, TAG, "Exception in _make_http_get ", e);
                } catch (JSONException je) {
                    logE(appContext, TAG, "Json exception in _make_http_get ", je);
                } catch (Exception e2) {
                    logE(appContext, TAG, "Exception in _make_http_get ", e2);
                }
            }
        } finally {
            // Closing the stream and disconnecting are both best effort; failures here are ignored
            // so they cannot hide the result or the first exception.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e5) {
                }
            }

            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                }
            }

        }
        return ret;
    }

    /**
     * Null whenever PUSHAMPLIFY_APIKEY is missing or empty.
     */
    private String getPushAmplifyDevId() {
        if (isPushAmplifyEnabled()) {
            return PushAmplifyUtil.getDeviceId(appContext);
        }
        return null;
    }

    /**
     * Runs on the visitor thread and loops until /vi/ returns a non-empty body that parses. It
     * then adds app and device fields, saves the result as "vis_info", may queue "started session"
     * at the head, and starts the event consumer. Because the consumer starts only here, anything
     * queued earlier waits in memory until visitor info has arrived.
     */
    private void fetchVisitorInfo(boolean pushStartEvent) {
        int sleepFor = 1;
        while (true) {
            try {
                try {
                    // With no network the round falls through to the wait below and tries again.
                    if (isNetworkAvailable()) {
                        String response = httpGet(scheme + "://" + visServer + "/vi/").getString("response");
                        if (response != null && !response.isEmpty()) {
                            logD(appContext, TAG, "Got visitor info");

                            JSONObject visitor = new JSONObject(response);
                            visitor.put("referrer", "(none)");
                            visitor.put("repeat", !isFirstVisit);
                            String base_browser = "Android App";
                            String app_label;
                            try {
                                String package_name = appContext.getPackageName();
                                PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(package_name, 0);
                                ApplicationInfo ai = appContext.getPackageManager().getApplicationInfo(package_name, 0);
                                app_label = appContext.getPackageManager().getApplicationLabel(ai).toString();
                                // The browser field becomes the app's label followed by its
                                // version name; the fallback is used when the package lookup
                                // fails.
                                base_browser = app_label + " " + packageInfo.versionName;
                            } catch (PackageManager.NameNotFoundException e) {
                                app_label = "Android App";
                            }
                            visitor.put("browser", base_browser);
                            visitor.put("base browser", app_label);
                            visitor.put("OS", "Android " + android.os.Build.VERSION.RELEASE);
                            visitor.put("base OS", "Android");
                            visitor.put("device_make", android.os.Build.MANUFACTURER);
                            visitor.put("device_model", android.os.Build.MODEL);

                            try {
                                // The country is the second part of "location" split on ", ", so
                                // "Springfield, Utopia" gives "Utopia". A value with no ", " gives
                                // "?,?,?". A missing "location" throws JSONException, which is
                                // logged, and the whole fetch runs again.
                                visitor.put("country", visitor.getString("location").split(", ")[1]);
                            } catch (ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsExceptione) {
                                visitor.put("country", "?,?,?");
                            }

                            SharedPreferences.Editor spe = prefs.edit();
                            spe.putString("vis_info", visitor.toString());
                            spe.commit();

                            if (pushStartEvent) {
                                // Put at the head so the session start is sent before anything
                                // queued earlier.
                                pushEventInternal("started session", visitor, true);
                            }

                            // Must start after vis_info is saved and the start event is queued;
                            // starting the same thread twice would throw, and this point is
                            // reached once per initialization.
                            eventQueueThread.start();
                            fetchFcmToken();
                            sendPushAmplifyDevId();

                            return;
                        }
                        logD(appContext, TAG, "Received invalid visitor properties");
                    }
                } catch (IOException e) {
                    logE(appContext, TAG, "Error getting visitor info", e);
                } catch (JSONException e) {
                    logE(appContext, TAG, "Error parsing visitor info", e);
                } catch (RuntimeException | Error e) {
                    try {
                        Thread.sleep(sleepFor * 100);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                    throw e;
                }
                Thread.sleep(sleepFor * 100);
                // the delay doubles up to 3.2 seconds and then stays there
                sleepFor = sleepFor < 32 ? sleepFor * 2 : 32;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens only when developer options are on. Any dialog already showing is replaced.
     * getCompanyId may throw GamoogaException here, and the catch below stops that from leaving
     * this method.
     */
    private void showDevDialog(final WeakReference<Activity> activityRef) {

        if (Settings.Secure.getInt(appContext.getContentResolver(),
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1) {
            if (activityRef != null && activityRef.get() != null) {
                try {
                    // Reads the stored "vid"; the identity path writes prefs before it updates the
                    // field, so this may already show a newer id than visitorId.
                    String visitorId = prefs.getString("vid", null);
                    if (inAppDialog != null && inAppDialog.isShowing()) {
                        inAppDialog.dismiss();
                    }
                    inAppDialog = new InAppDialog(activityRef, visitorId, getPushAmplifyDevId(), getCompanyId(appContext),
                            getAppLabel(appContext), getAppVersionName(appContext),
                            appContext.getResources().getString(R.string.appName));

                    inAppDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    inAppDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    inAppDialog.setCancelable(true);
                    inAppDialog.show();
                } catch (GamoogaException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static boolean isDevel(Context ctx) {
        if (develMode != null) {
            return develMode;
        }
        // Only the exact lower-case text "yes" turns logging on, unlike the case-insensitive
        // checks used for other flags.
        String isDev = readMetaData(ctx, "NORDALIA_DEVEL");
        if (isDev != null && isDev.equals("yes"))
            develMode = true;
        else
            develMode = false;
        return develMode;
    }

    /**
     * True only when the system reports a connected network and a socket to the reach host opens.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        logD(appContext,TAG,": isNetworkAvailable : " + (activeNetworkInfo != null &&  activeNetworkInfo.isConnected() && canReachServer()));
        return activeNetworkInfo != null && activeNetworkInfo.isConnected() && canReachServer();
    }

    // Checks actual reachability by opening a socket to NORDALIA_REACH_HOST:NORDALIA_REACH_PORT,
    // a public DNS server unless the manifest names another
    private boolean canReachServer() {
        try {
            Socket socket = new Socket();
            String host = readMetaData(appContext, "NORDALIA_REACH_HOST");
            // getMetaDataInt returns 0 for a missing key, so the port falls back to 53; the host
            // has to be a string value.
            int port = getMetaDataInt(appContext, "NORDALIA_REACH_PORT");
            SocketAddress socketAddress = new InetSocketAddress(host != null ? host : "8.8.8.8", port > 0 ? port : 53); // Google DNS
            // The connect attempt gives up after 1500 ms, and any IOException counts as
            // unreachable.
            socket.connect(socketAddress, 1500);
            socket.close();
            logD(appContext,TAG,": isNetworkAvailable : for socket"+true);
            return true;
        } catch (IOException e) {
            logE(appContext,TAG,": isNetworkAvailable : for socket"+false,e);
            return false;
        }
    }

    /**
     * The answer is cached after the first call; an empty key counts as disabled.
     */
    private boolean isPushAmplifyEnabled() {
        if (pushEnabledStateFlag == 1) {
            return true;
        } else if (pushEnabledStateFlag == 0) {
            return false;
        }
        String amplifyApiKey = TargetActClient.readMetaData(appContext, "PUSHAMPLIFY_APIKEY");
        pushEnabledStateFlag = (amplifyApiKey != null && !amplifyApiKey.equalsIgnoreCase("")) ? 1 : 0;
        return (pushEnabledStateFlag == 1) ? true : false;
    }


    static void logD(Context ctx, String TAG, String msg) {
        if (isDevel(ctx)) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Prints at debug level too, and only in devel mode.
     */
    static void logE(Context ctx, String TAG, String msg, Throwable e) {
        if (isDevel(ctx)) {
            Log.d(TAG, msg, e);
        }
    }

    /**
     * Goes to the tail of the queue, behind anything already waiting.
     */
    public void pushEvent(String en, JSONObject data) {
        pushEventInternal(en, data, false);
    }

    /**
     * Needs initializeClient to have run so eventQueue exists, and data must not be null. The pair
     * [name, data] is turned into JSON text, encoded as URL-safe Base64 without line wraps and
     * tagged 'e'. A listed listener is told on the caller's thread, with a shallow copy of the
     * top-level properties.
     */
    void pushEventInternal(String en, JSONObject data, boolean forceAtTop) {

        logD(appContext, TAG, "Pushing event '" + en + "' with json " + data.toString());
        // encode the event into the url
        JSONArray enArr = new JSONArray();
        enArr.put(en);
        enArr.put(data);

        synchronized (eventQueue) {
            if (!forceAtTop) {
                eventQueue.add('e' + Base64.encodeToString(enArr.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
            } else {
                eventQueue.addFirst('e' + Base64.encodeToString(enArr.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
            }
            // Wakes the consumer if it is waiting on an empty queue.
            eventQueue.notify();
        }
        if (eventListenerRef != null && !trackedEvents.isEmpty()) {
            if (trackedEvents.contains(en)) {
                Map<String, Object> propertiesMap = new HashMap<>();
                try {
                    if (data.length() > 0) {
                        for (Iterator keys = data.keys(); keys.hasNext(); ) {
                            String key = (String) keys.next();
                            propertiesMap.put(key, data.get(key));
                        }
                    }
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
                eventListenerRef.get().onEvent(en, propertiesMap);
            }
        }
    }

    /**
     * Goes through the singleton and sends an event named shortDescription with the text in its
     * "error" property.
     */
    protected void reportError(String shortDescription, String longDescription) {
        try {
            TargetActClient.getInstance().pushEvent(shortDescription, new JSONObject().put("error", longDescription));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Push property.
     */
    public void pushProperty(String property, Object value) {

        logD(appContext, TAG, "Pushing property '" + property + "' with val '" + value + "'");
        // encode the property into the url
        JSONArray pv = new JSONArray();
        pv.put(property);
        pv.put(value);
        synchronized (eventQueue) {
            eventQueue.add('v' + Base64.encodeToString(pv.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
            eventQueue.notify();
        }
    }

    /**
     * Builds the location request, using an interval from NORDALIA_LOCATION_INTERVAL_IN_MILLIS,
     * which must be an integer meta-data value. With neither location permission it asks and
     * stops. Otherwise it stores the last known location, removes earlier fences for the shared
     * pending intent and adds the current list, but only when fine location is granted.
     */
    protected synchronized void onConnected() {
        logD(appContext, TAG, "on connected is called");
        locationRequest = new LocationRequest();
        int interval = getMetaDataInt(appContext, "NORDALIA_LOCATION_INTERVAL_IN_MILLIS");

        /** DEFAULT LOCATION UPDATE SET TO 15 minutes **/
        if (interval <= 0)
            interval = 15 * 60 * 1000;

        locationRequest.setInterval(interval);
        locationRequest.setFastestInterval(5 * 1000); // 5
        // seconds
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        if (ContextCompat.checkSelfPermission(appContext,
                android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(appContext,
                android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Geofences are set up later, from onRequestPermissionsResult once the user grants
            // access.
            requestLocationPermission();
            return;
        }
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(appContext);
        fusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {

            @Override
            public void onSuccess(Location location) {
                // Got last known location. In some rare situations this
                // can be null.
                if (location != null) {
                    lastLocation = location;
                }
            }
        });
        geofencePendingIntent = createGeofencePendingIntent();
        if (geofencingClient == null) {
            geofencingClient = LocationServices.getGeofencingClient(appContext);
        }
        // Removing first means the newly added list replaces any earlier set instead of adding to
        // it.
        geofencingClient.removeGeofences(geofencePendingIntent);

        if (ContextCompat.checkSelfPermission(appContext,
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            geofencingClient.addGeofences(buildGeofencingRequest(), geofencePendingIntent)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void v) {
                            prefs.edit().putInt("geofence_version", geofenceVersion).commit();
                            prefs.edit().putString("old_city", oldCity).commit();
                            logD(appContext, TAG, "Geofence successfully added");
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            logD(appContext, TAG, "geofence error\n" + e.getMessage());
                        }
                    });
        } else if (topActivityRef != null && topActivityRef.get() != null) {
            requestLocationPermission();
        } else {
            JSONObject data = new JSONObject();
            try {
                data.put("error", "topactivity is null");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            TargetActClient.getInstance().pushEvent("geofence error", data);
            logD(appContext, TAG, "topactivity is null");
        }
    }

    /**
     * Any call marks the listener ready; the two state arguments are not looked at.
     */
    public void onStateChanged(String oldState, String newState) {
        listenerReady = true;
    }

    /**
     * Blank ids are ignored. The id is stored with the current version code, so getStoredPushRegId
     * drops it after an app update. It is then pushed under the configured property with a "1:"
     * prefix; for example a token "abc" becomes "_push_regid" = "1:abc".
     */
    public void registerPushId(String pushRegId) {
        if (pushRegId != null && !pushRegId.trim().equalsIgnoreCase("")) {
            SharedPreferences.Editor editor = prefs.edit();
            int appVersion = getAppVersionCode();
            editor.putString("pushRegId", pushRegId);
            editor.putInt("appVersion", appVersion);
            editor.commit();
            pushProperty(getPushKeyProperty(appContext), "1:" + pushRegId);
            String deviceLabel = getPushAmplifyDevId();
            if (deviceLabel != null && !deviceLabel.equalsIgnoreCase("")) {
                pushProperty("_push_pa_devid", deviceLabel);
            }
        }
    }

    /**
     * Returns true only when fine location is already granted. Otherwise it asks, first showing an
     * explanation dialog when the platform says one is due, and returns false at once; the answer
     * arrives later through onRequestPermissionsResult. A live topActivityRef is required here.
     */
    public boolean requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(appContext,
                android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(topActivityRef.get(),
                    android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                // The dialog text and title can be set in meta-data; otherwise the built-in text
                // is used.
                String locationPermissionMsg = readMetaData(appContext, "NORDALIA_LOCATION_DIALOG_MESSAGE") != null
                        ? readMetaData(appContext, "NORDALIA_LOCATION_DIALOG_MESSAGE")
                        : "Allow location permission";
                String locationPermissionTitle = readMetaData(appContext, "NORDALIA_LOCATION_DIALOG_TITLE") != null
                        ? readMetaData(appContext, "NORDALIA_LOCATION_DIALOG_TITLE")
                        : "Location Permission";
                new AlertDialog.Builder(topActivityRef.get()).setTitle(locationPermissionTitle)
                        .setMessage(locationPermissionMsg)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(topActivityRef.get(),
                                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                        permissionRequestCode);
                            }
                        }).create().show();
            } else {
                ActivityCompat.requestPermissions(topActivityRef.get(),
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, permissionRequestCode);
            }

            return false;
        } else {
            return true;
        }

    }

    /**
     * Registers the device with PushAmplifyUtil and sends the label it returns as the
     * "_push_pa_devid" property.
     */
    public void sendPushAmplifyDevId() {
        if (isPushAmplifyEnabled()) {
            String deviceLabel = PushAmplifyUtil.registerDevice(appContext);
            TargetActClient.getInstance().pushProperty("_push_pa_devid", deviceLabel);
        }
    }

    /**
     * The token arrives asynchronously; a failed task is only logged, and a non-blank token is
     * stored and pushed through registerPushId.
     */
    public void fetchFcmToken() {
        if (FirebaseMessaging.getInstance() != null) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (!task.isSuccessful()) {
                        logE(appContext, TAG, "Fetching FCM registration token failed", task.getException());
                        return;
                    }
                    // Get new FCM registration token
                    String token = task.getResult();
                    if (token != null && !token.trim().equalsIgnoreCase("")) {
                        registerPushId(token);
                    }
                }
            });
        }
    }

    /**
     * Records a channel id with its creation time and returns true only if it was not tracked
     * before. Once more than 25 are tracked, the one with the oldest time is deleted from the
     * system and the map. After that, any system channel whose id contains "nordalia_" and is not
     * in the map is deleted.
     */
    protected boolean saveNotificationChannel(String channelId, NotificationManager notificationManager) {
        HashMap<String, Long> channelMap = getChannelMap();

        // An id that is already known returns false and leaves its time as it is;
        // updateNotificationChannelTime is what refreshes it.
        if (!channelMap.containsKey(channelId)) {
            channelMap.put(channelId, System.currentTimeMillis());
            // Example: 25 ids are tracked and a 26th arrives, so the size becomes 26, the entry
            // with the smallest time is removed, and the count goes back to 25. With equal times
            // the first one met in the map's order stays the choice.
            if (channelMap.size() > 25) {
                Map.Entry<String, Long> oldestChannel = null;
                for (Map.Entry<String, Long> entry : channelMap.entrySet()) {
                    logD(appContext, TAG, entry.getValue() + "  oldestChannel : " + oldestChannel);
                    if (oldestChannel == null || oldestChannel.getValue() > entry.getValue()) {
                        oldestChannel = entry;
                    }
                }
                notificationManager.deleteNotificationChannel(oldestChannel.getKey());
                channelMap.remove(oldestChannel.getKey());
            }
            // Saved before the sweep so the stored map matches what the sweep keeps.
            prefs.edit().putString("channel_data", (new JSONObject(channelMap)).toString()).commit();
            List<NotificationChannel> channels = notificationManager.getNotificationChannels();
            for (NotificationChannel notificationChannel : channels) {
                logD(appContext, TAG, "  Channel Id:  " + notificationChannel.getId() + " ,  Channel Name : "
                        + notificationChannel.getName());
                if (!channelMap.containsKey(notificationChannel.getId())
                        && notificationChannel.getId().contains("nordalia_")) {
                    notificationManager.deleteNotificationChannel(notificationChannel.getId());
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Refreshes the time only for ids already tracked, so eviction in saveNotificationChannel
     * removes the channel used least recently; unknown ids are ignored.
     */
    protected void updateNotificationChannelTime(String channelId) {
        HashMap<String, Long> channelMap = getChannelMap();
        if (channelMap.containsKey(channelId)) {
            channelMap.put(channelId, System.currentTimeMillis());
            logD(appContext, TAG, "updated channel list : " + (new JSONObject(channelMap)).toString());
            prefs.edit().putString("channel_data", (new JSONObject(channelMap)).toString()).commit();
        }
    }

    /**
     * Falls back to a built-in host when NORDALIA_BESERVER is absent.
     */
    String getBeServer(Context ctx) {
        String beServer = readMetaData(ctx, "NORDALIA_BESERVER");
        return beServer == null ? "www.tracker.example" : beServer;
    }

    /**
     * Malformed stored JSON throws to the caller, while getChannelMap logs it and goes on; no
     * stored data, or an empty object, gives false.
     */
    protected boolean hasChannel(String channelId) throws JSONException {
        String json = prefs.getString("channel_data", "");
        if (json != null && !json.equalsIgnoreCase("")) {
            JSONObject channelListObject = new JSONObject(json);
            if (channelListObject.length() > 0) {
                return channelListObject.has(channelId);
            }
        }
        return false;
    }

    /**
     * Returns a new map on each call, so changes only last once they are written back to
     * "channel_data". If parsing fails partway, the entries read before the failure are returned.
     */
    protected HashMap<String, Long> getChannelMap() {
        HashMap<String, Long> channelMap = new HashMap<>();
        String json = prefs.getString("channel_data", "");
        try {
            if (json != null && !json.equalsIgnoreCase("")) {
                JSONObject channelListObject = new JSONObject(json);
                for (Iterator i = channelListObject.keys(); i.hasNext(); ) {
                    String key = (String) i.next();
                    channelMap.put(key, channelListObject.getLong(key));
                }
            }
        } catch (JSONException e) {
            logE(appContext, TAG, "Error getting channel list", e);
        }
        return channelMap;
    }

    /**
     * Throws GamoogaException when NORDALIA_COMPANY_ID is missing, which also stops initialize and
     * initializeWithRetry.
     */
    String getCompanyId(Context ctx) {

        String companyId = readMetaData(ctx, "NORDALIA_COMPANY_ID");
        if (companyId == null) {
            throw new GamoogaException();
        }
        return companyId;
    }

    String getEvbkServer(Context ctx) {
        String beServer = readMetaData(ctx, "NORDALIA_EVBKSERVER");
        return beServer == null ? "events.tracker.example" : beServer;
    }

    String getFeServer(Context ctx) {
        String feServer = readMetaData(ctx, "NORDALIA_FESERVER");
        return feServer == null ? "cdn.tracker.example" : feServer;
    }

    /**
     * Drops the first three characters of the meta-data value, so "abc123" gives "123"; a value
     * shorter than three characters throws while initializeClient runs.
     */
    String getGcmSenderId(Context ctx) {
        String gcmSenderId = readMetaData(ctx, "NORDALIA_GCM_SENDER_ID");
        if (gcmSenderId != null) {
            return gcmSenderId.substring(3);
        }
        return gcmSenderId;
    }

    /**
     * Bundle.getInt returns 0 for a missing or non-integer value, so callers treat 0, or any value
     * not above 0, as unset.
     */
    int getMetaDataInt(Context ctx, String key) {
        try {
            ApplicationInfo app = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;

            if (bundle != null) {
                return bundle.getInt(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return 0;
    }

    Boolean isDevFlag(Context ctx) {
        String isDev = readMetaData(ctx, "NORDALIA_ISDEV");
        // "true", "1" or "yes" in any letter case turn the flag on.
        if (isDev != null && (isDev.equalsIgnoreCase("true") || isDev.equalsIgnoreCase("1") || isDev.equalsIgnoreCase("yes")))
            return true;
        else
            return false;
    }

    String getPushKeyProperty(Context ctx) {
        String prop = readMetaData(ctx, "NORDALIA_PUSH_KEY_PROPERTY");

        // A missing or empty value falls back to the default property name.
        if (prop == null || prop.equalsIgnoreCase("")) {
            // use default value
            prop = "_push_regid";
        }
        return prop;
    }

    /**
     * Gives "" when nothing is stored or when the stored version code differs from the current
     * one. For example an id stored under version 12 reads as "" once the app runs as 13; the
     * Integer.MIN_VALUE default never matches a real code.
     */
    public String getStoredPushRegId() {
        String regId = prefs.getString("pushRegId", "");
        if (regId.isEmpty()) {
            return "";
        }
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersionCode();
        if (registeredVersion != currentVersion) {
            return "";
        }
        return regId;
    }

    /**
     * Null before initializeClient has created prefs.
     */
    String getStoredUniqueId(Context ctx) {
        if (prefs != null) {
            return prefs.getString("uniqueId", null);
        }
        return null;
    }

    String getVisServer(Context ctx) {
        String visServer = readMetaData(ctx, "NORDALIA_VISERVER");
        return visServer == null ? "visitors.tracker.example" : visServer;
    }

    /**
     * Each call makes a new session id. With no stored id it asks /nv/ until the body is exactly
     * 16 characters, waiting 1, 2, 4, 8 seconds and so on, with no upper limit. Then it starts the
     * poll and blocks in fetchVisitorInfo; visitorReady turns true only after that returns.
     */
    protected void initVisitor(boolean pushEvent) {
        sessionId = String.valueOf(System.currentTimeMillis()) + String.valueOf(new Random().nextInt(10000));
        logD(appContext, TAG, "Getting visitor id");
        String vId = prefs.getString("vid", null);
        boolean success = false;
        if (vId == null || vId.trim().equalsIgnoreCase("")) {
            // The repeat flag sent with visitor info is the opposite of this value.
            isFirstVisit = true;
            int sleepFor = 1;
            while (true) {
                try {
                    if (isNetworkAvailable()) {
                        JSONObject resp = httpGet(scheme + "://" + evbkServer + "/nv/");
                        String newVisitorId = resp.getString("response");
                        // Any other length, including an empty body, counts as a failure and is
                        // retried.
                        if (newVisitorId != null && newVisitorId.length() == 16) {
                            prefs.edit().putString("vid", newVisitorId).commit();
                            visitorId = newVisitorId;
                            logD(appContext, TAG, "New visitor, visitor id: " + newVisitorId);
                            success = true;
                        }
                    }
                } catch (IOException e) {
                    logE(appContext, TAG, "Error getting new visitor id", e);
                } catch (JSONException e) {
                    logE(appContext, TAG, "Error getting new visitor id: Json exception: ", e);
                } finally {
                    if (success) {
                        break;
                    }
                    try {
                        logD(appContext, TAG, "Retry getting vid after: " + String.valueOf(sleepFor));
                        Thread.sleep(sleepFor * 1000);
                    } catch (InterruptedException e) {
                        logE(appContext, TAG, "Interrupt exception", e);
                    }
                }
                sleepFor *= 2;
            }

        } else {
            isFirstVisit = false;
            visitorId = vId;
            logD(appContext, TAG, "Visitor id: " + vId);
        }

        // poll for pending messages
        startPendingMessagePoll();

        // fetch visitor properties
        fetchVisitorInfo(pushEvent);
        visitorReady = true;

    }

    String getStoredVisitorId(Context ctx) {
        if (prefs != null) {
            return prefs.getString("vid", null);
        }
        return null;
    }

    /**
     * When PushAmplify is on and the bundle carries a non-empty device map, the message id for
     * this device decides the case. An id already received drops the message; a new id is marked
     * and handled once. Setting keyId stops the finally block from handling the message a second
     * time. In every other case the finally block notifies the listener and handles the bundle.
     */
    public void onFcmMessage(Bundle bundle) {
        PushNotificationHandler pushNotificationHandler = new PushNotificationHandler(appContext);
        bundle.putString("device", "android_fcm");
        String keyId = null;
        try {
            if (isPushAmplifyEnabled() && bundle.getString("_gmg_device_map") != null
                    && new JSONObject(bundle.getString("_gmg_device_map")).length() > 0) {
                keyId = PushAmplifyUtil.getDeviceId(appContext);
                JSONObject devicesMap = new JSONObject(bundle.getString("_gmg_device_map"));
                // A map without this device's id makes get throw; keyId is already set by then, so
                // the finally block does not handle the message.
                String msgId = (String) devicesMap.get(keyId);
                if (msgId != null && !msgId.equalsIgnoreCase("")) {
                    if (PushAmplifyUtil.isPushReceived(appContext, msgId)) {
                        return;
                    }
                    PushAmplifyUtil.markFcmReceived(appContext, msgId);

                    logD(appContext, TAG, bundle.toString());
                    notifyCustomAction(bundle.containsKey("tp_name") ? bundle.getString("tp_name") : null);
                } else {
                    notifyCustomAction(bundle.containsKey("tp_name") ? bundle.getString("tp_name") : null);
                }
                pushNotificationHandler.handlePush(bundle);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            logD(appContext, TAG, bundle.toString());
            if (keyId == null) {
                notifyCustomAction(bundle.containsKey("tp_name") ? bundle.getString("tp_name") : null);
                pushNotificationHandler.handlePush(bundle);
            }
        }
    }

    /**
     * The integer flags are rewritten as the text "true" or "false" before handling; a missing or
     * non-integer value reads as 0 and becomes "false".
     */
    public void onPushAmplifyMessage(Bundle bundle) {
        PushNotificationHandler pushNotificationHandler = new PushNotificationHandler(appContext);
        boolean isNordalia = (bundle.getInt("__nordalia") == 1) ? true : false;
        boolean isSilent = (bundle.getInt("is_silent") == 1) ? true : false;
        bundle.putString("device", "android_pa");
        bundle.putString("__nordalia", String.valueOf(isNordalia));
        bundle.putString("is_silent", String.valueOf(isSilent));

        pushNotificationHandler.handlePush(bundle);
        if (messageListener != null) {
            messageListener.onMessage(bundle);
        }
    }

    /**
     * Takes the company id from meta-data, so GamoogaException is thrown when it is missing, and
     * always asks for the session-start event.
     */
    public void initialize(Context context) {
        String companyId = getCompanyId(context);
        initializeCompany(companyId, context);
    }

    /**
     * Same as initialize, except that the caller chooses whether the session-start event is
     * pushed.
     */
    public void initializeWithRetry(Context context, boolean doPushCtrEvent) {
        String companyId = getCompanyId(context);
        initializeWithCompanyId(companyId, context, doPushCtrEvent);
    }

    public void initializeCompany(String companyId, Context context) {
        // The front-end server name, NORDALIA_FESERVER or its default, is passed on as sdkKey.
        String sdkKey = getFeServer(context);
        initializeWithKeys(companyId, sdkKey, context);
    }

    public void initializeWithCompanyId(String companyId, Context context, boolean doPushCtrEvent) {
        String sdkKey = getFeServer(context);
        initializeClient(companyId, sdkKey, context, doPushCtrEvent);
    }

    public void initializeWithKeys(String companyId, String sdkKey, Context context) {
        initializeClient(companyId, sdkKey, context, true);
    }

    /**
     * Only the first result is checked; a grant runs onConnected again, and a denial or an empty
     * result sends a "geofence error" event.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(appContext,
                        android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    onConnected();
                }
            } else {
                JSONObject data = new JSONObject();
                try {
                    data.put("error", "Location permission denied");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                TargetActClient.getInstance().pushEvent("geofence error", data);
                logD(appContext, TAG, "Location permission denied");
            }
        }
    }

    /**
     * The first call sets up everything under this instance's monitor; later calls only attach a
     * missing lifecycle tracker and may add the session-start event. The visitor thread is started
     * here, while the event consumer is only built here and started later by fetchVisitorInfo.
     */
    public void initializeClient(final String companyId, final String sdkKey, Context ctx, boolean doPushCtrEvent) {
        synchronized (this) {
            if (initialized) {
                Log.w(TAG, "Already inited, skipping init");
                if ((ctx instanceof Activity) && !topActivitySet) {
                    Log.w(TAG, "Already inited, but resetting top activity");
                    Activity activity = (Activity) ctx;
                    activity.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleTracker(this));
                    topActivityRef = new WeakReference<>(activity);
                    topActivitySet = true;
                }
                // Example: a first call with doPushCtrEvent false and a later call with true
                // queues "started session" from the cached "vis_info". If that is not stored yet
                // the flag stays false, so a later call can try again.
                if (!ctrEventPushed && doPushCtrEvent) {
                    if (prefs != null && prefs.getString("vis_info", null) != null) {
                        try {
                            pushEventInternal("started session", new JSONObject(prefs.getString("vis_info", null)), true);
                            ctrEventPushed = doPushCtrEvent;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return;
            }
            ctrEventPushed = doPushCtrEvent;
            Log.i(TAG, "Initializing TargetActClient with company id: " + companyId + " " + this);

            // A Service or Application context registers the tracker but sets no top activity; one
            // appears on the first resume.
            if ((ctx instanceof Activity) && !topActivitySet) {
                Activity activityRef = (Activity) ctx;
                activityRef.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleTracker(this));
                topActivityRef = new WeakReference<Activity>(activityRef);
                topActivitySet = true;
            } else if ((ctx instanceof Service) && !topActivitySet) {
                Service service = (Service) ctx;
                service.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleTracker(this));
                topActivitySet = true;
            } else if ((ctx instanceof Application) && !topActivitySet) {
                ((Application) ctx).registerActivityLifecycleCallbacks(new ActivityLifecycleTracker(this));
                topActivitySet = true;
            }

            // The application context is kept so the client does not hold on to the activity or
            // service that started it.
            appContext = ctx.getApplicationContext();
            eventQueue = new LinkedList<String>();
            // Set before the remaining fields are filled in, so isInitialized is true before the
            // visitor is ready.
            initialized = true;

            prefs = appContext.getSharedPreferences("__nordalia", Context.MODE_PRIVATE);

            this.companyId = companyId;
            this.sdkKey = sdkKey;
            beServer = getBeServer(ctx);
            visServer = getVisServer(ctx);
            isDev = isDevFlag(ctx);

            gcmSenderId = getGcmSenderId(ctx);
            evbkServer = getEvbkServer(ctx);

            // Both connect and read timeouts come from the same key.
            connectTimeout = getMetaDataInt(ctx, "NORDALIA_API_CONNECTION_TIMEOUT_IN_MILLIS");
            readTimeout = getMetaDataInt(ctx, "NORDALIA_API_CONNECTION_TIMEOUT_IN_MILLIS");

            // Needs appContext, so it must come after the assignment above; it does nothing unless
            // motion events are enabled.
            startMotionSensor(topActivityRef);
            eventQueueThread = new Thread() {

                @SuppressWarnings("incomplete-switch")
                @Override
                public void run() {
                    while (true) {
                        synchronized (eventQueue) {
                            // Waits only while the queue is empty; a spurious wake-up is harmless
                            // because the inner loop simply polls null and comes back here.
                            if (eventQueue.isEmpty()) {
                                try {
                                    eventQueue.wait();
                                } catch (InterruptedException e) {
                                }
                            }
                        }
                        while (true) {
                            String nextEvent;
                            synchronized (eventQueue) {
                                nextEvent = eventQueue.poll();
                            }
                            if (nextEvent == null) {
                                break;
                            }
                            boolean success = false;
                            // Items with an unknown tag are taken off the queue and dropped.
                            switch (nextEvent.charAt(0)) {
                                case 'e':
                                    try {
                                        // Breaking inside the try still runs the finally block, so
                                        // a missing network puts the item back and waits like a
                                        // failed send.
                                        if (!isNetworkAvailable()) {
                                            break;
                                        }
                                        // The body of the response is ignored; only an
                                        // IOException, which includes an HTTP error status, counts
                                        // as a failure.
                                        httpGet(scheme + "://" + evbkServer + "/mev/?c=" + companyId + "&v=" + visitorId
                                                + "&s=" + sessionId + "&t=abc&data=" + nextEvent.substring(1));
                                        success = true;
                                    } catch (IOException e) {
                                        logE(appContext, TAG, "Error pushing event", e);
                                    } finally {
                                        retryPushEvent(success, nextEvent);
                                    }
                                    break;
                                case 'v': // visitor property update

                                    try {
                                        if (!isNetworkAvailable()) {
                                            break;
                                        }
                                        Log.i(TAG, "link: " + scheme + "://" + evbkServer + "/mvpr/?c=" + companyId + "&v=" + visitorId
                                                + "&data=" + nextEvent.substring(1));

                                        httpGet(scheme + "://" + evbkServer + "/mvpr/?c=" + companyId + "&v=" + visitorId
                                                + "&data=" + nextEvent.substring(1));

                                        success = true;
                                    } catch (IOException e) {
                                        logE(appContext, TAG, "Error pushing visitor property", e);

                                    } finally {
                                        retryPushEvent(success, nextEvent);
                                    }
                                    break;
                                case 'r': // logged as /rmvpr/ but sent to /mvpr/

                                    try {
                                        if (!isNetworkAvailable()) {
                                            break;
                                        }
                                        Log.i(TAG, "link: " + scheme + "://" + evbkServer + "/rmvpr/?c=" + companyId + "&v=" + visitorId
                                                + "&data=" + nextEvent.substring(1));

                                        httpGet(scheme + "://" + evbkServer + "/mvpr/?c=" + companyId + "&v=" + visitorId
                                                + "&data=" + nextEvent.substring(1));

                                        success = true;
                                    } catch (IOException e) {
                                        logE(appContext, TAG, "Error pushing visitor property", e);

                                    } finally {
                                        retryPushEvent(success, nextEvent);
                                    }
                                    break;
                                // Each stored unique id becomes a "u" parameter, the push id is
                                // sent as "r" with a "1:" prefix even when it is empty, and "d" is
                                // added only when a device id exists.
                                case 'i': // visitor id change
                                    try {
                                        if (!isNetworkAvailable()) {
                                            break;
                                        }
                                        String pushRegId = getStoredPushRegId();
                                        String devId = getPushAmplifyDevId();
                                        JSONArray uniqueIds = new JSONArray(nextEvent.substring(1));
                                        String params = "";
                                        for (int i = 0; i < uniqueIds.length(); i++) {
                                            params += "&u=" + Uri.encode(uniqueIds.getString(i));
                                        }
                                        logD(appContext, TAG, scheme + "://" + evbkServer + "/id/?c="
                                                + Uri.encode(companyId) + "&v=" + Uri.encode(visitorId)
                                                + "&r=" + Uri.encode("1:" + pushRegId) + params
                                                + ((devId != null) ? "&d=" + Uri.encode(devId) : ""));
                                        JSONObject response = httpGet(scheme + "://" + evbkServer + "/id/?c="
                                                + Uri.encode(companyId) + "&v=" + Uri.encode(visitorId)
                                                + "&r=" + Uri.encode("1:" + pushRegId) + params
                                                + ((devId != null) ? "&d=" + Uri.encode(devId) : ""));
                                        // A body that is not JSON, or that lacks "result", throws
                                        // JSONException and the item is retried.
                                        JSONObject vidObject = new JSONObject(response.getString("response"));
                                        if (vidObject.getString("result").equals("success")) {
                                            String newVisitorId = vidObject.getString("vid");
                                            SharedPreferences.Editor spe = prefs.edit();
                                            // The old id is kept as "dvid" before "vid" is
                                            // replaced.
                                            spe.putString("dvid", visitorId);
                                            spe.putString("vid", newVisitorId);
                                            spe.commit();
                                            logD(appContext, TAG, "New identified visitor, visitor id: " + newVisitorId
                                                    + ", Old visitor id: " + visitorId);

                                            // A new poll starts only when the server returned a
                                            // different id; the running poll exits once it sees
                                            // visitorId change.
                                            // The new id is in place before the new poll reads
                                            // it.
                                            String previousVisitorId = visitorId;
                                            visitorId = newVisitorId;
                                            if (!newVisitorId.equals(previousVisitorId)) {
                                                startPendingMessagePoll();
                                            }
                                            // Sends the stored push id again, now under the new
                                            // visitor id.
                                            if (!pushRegId.isEmpty()) {
                                                registerPushId(pushRegId);
                                            }
                                        }
                                        // A result other than "success" still counts as delivered,
                                        // so it is not retried.
                                        success = true;
                                    } catch (IOException | JSONException e) {
                                        logE(appContext, TAG, "Error pushing visitor property", e);
                                    } finally {
                                        retryPushEvent(success, nextEvent);
                                    }
                                    break;
                            }
                        }
                    }
                }
            };

            // Runs initVisitor off the calling thread, since it blocks on network retries.
            visitorInitThread = new Thread() {
                @Override
                public void run() {
                    initVisitor(doPushCtrEvent);
                }
            };

            visitorInitThread.start();
        }
    }

    /**
     * True as soon as initializeClient has started, before any visitor id or info exists.
     */
    public boolean isInitialized() {
        return initialized;
    }

    public void setCustomActionListener(CustomActionListener listener) {
        customActionRef = new WeakReference<>(listener);
    }

    /**
     * The listener hears the events named in trackedEvents.
     */
    public void setEventListener(EventListener listener, List<String> trackedEvents) {
        eventListenerRef = new WeakReference<>(listener);
        // The list is copied, so later changes to the caller's list have no effect.
        this.trackedEvents = new ArrayList<>(trackedEvents);
    }

    public void setMessageListener(MessageListener listener) {
        messageListener = listener;
    }

    /**
     * Stores the app's own id for this visitor and queues the identity change that merges the
     * visitor under it.
     */
    public void setUniqueId(String uniqueId) {
        prefs.edit().putString("uniqueId", uniqueId).commit();
        synchronized (eventQueue) {
            // The payload is plain JSON text, an array with one id, not Base64; the consumer
            // parses it and URL-encodes each id.
            eventQueue.add('i' + new JSONArray().put(uniqueId).toString());
            eventQueue.notify();
        }
    }

    /**
     * Passes the push's "tp_name" value, or null, to onPushReceived if a listener is still alive.
     */
    public void notifyCustomAction(String customActionString) {
        if (customActionRef != null && customActionRef.get() != null) {
            customActionRef.get().onPushReceived(customActionString);
        }
    }

    /**
     * Keeps the static top-activity reference, the shake sensor and the developer dialog in step
     * with the app's activities; it works on the singleton, not on the client it is given.
     */
    static class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

        private TargetActClient client;

        public ActivityLifecycleTracker(TargetActClient client) {
            this.client = client;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            logD(activity, TAG, "created: " + activity.getLocalClassName() + ", " + activity.getPackageName());
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            logD(activity, TAG, "destroyed: " + activity.getLocalClassName() + ", " + activity.getPackageName());
            // Cleared only when the destroyed activity is the one held, so a newer top activity is
            // kept.
            synchronized (lock) {
                if (topActivityRef != null && topActivityRef.get() == activity) {
                    topActivityRef = null;
                }
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            logD(activity, TAG, "paused: " + activity.getLocalClassName() + ", " + activity.getPackageName());
            // Unregisters the detector and drops it along with the manager, so the next resume
            // builds new ones.
            if (sensorManager != null) {
                sensorManager.unregisterListener(shakeDetector);
                shakeDetector.setListener(null);
                shakeDetector = null;
                sensorManager = null;
                logD(activity, TAG, "paused: " + activity.getLocalClassName() + ", " + "removed the context");
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Every resume makes this activity the target for in-app notifications and permission
            // prompts.
            topActivityRef = new WeakReference<Activity>(activity);
            TargetActClient.getInstance().currentActivity = activity;
            logD(activity, TAG, "resumed: " + activity.getLocalClassName() + ", " + activity.getPackageName());
            if (sensorManager == null) {
                TargetActClient.getInstance().startMotionSensor(topActivityRef);
            }
            // sensorManager is set only when startMotionSensor got past its checks, so with motion
            // events off nothing is registered.
            if (sensorManager != null) {
                sensorManager.registerListener(shakeDetector, accelerometer,
                        SensorManager.SENSOR_DELAY_UI);
            }

            try {
                JSONObject data = new JSONObject();
                // Example: resuming MainActivity queues "viewed_screen" with screen_name
                // "MainActivity" and the current version code.
                data.put("screen_name", activity.getClass().getSimpleName());
                data.put("app_version", TargetActClient.getInstance().getAppVersionCode());
                TargetActClient.getInstance().pushEvent("viewed_screen", data);
            } catch (JSONException e) {
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            logD(activity, TAG, "saveinstance: " + activity.getLocalClassName() + ", " + activity.getPackageName());
        }

        @Override
        public void onActivityStarted(Activity activity) {
            logD(activity, TAG, "started: " + activity.getLocalClassName() + ", " + activity.getPackageName());
        }

        @Override
        public void onActivityStopped(Activity activity) {
            logD(activity, TAG, "stopped: " + activity.getLocalClassName() + ", " + activity.getPackageName());
            // The listener was already removed in onActivityPaused, which runs before stop, so
            // dropping the references here is enough for a fresh lookup on the next resume.
            sensorManager = null;
            accelerometer = null;
            if (TargetActClient.getInstance().inAppDialog != null && TargetActClient.getInstance().inAppDialog.isShowing()) {
                TargetActClient.getInstance().inAppDialog.dismiss();
                logD(activity, TAG, "stopped: " + activity.getLocalClassName() + ", " + "dismiss the dialog & null");
            }
            TargetActClient.getInstance().inAppDialog = null;
        }

    }
}
