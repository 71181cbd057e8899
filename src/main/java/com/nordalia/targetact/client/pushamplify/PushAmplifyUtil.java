/*
 * Client for the PushAmplify polling service: it registers a device id, schedules periodic
 * fetches, fetches pushes and reports which ones were received. registerDevice schedules a
 * recurring job and an inexact repeating alarm. The alarm wakes PushAmplifyReceiver, which calls
 * fetchPushes to GET waiting pushes, hand each to the handler class named in the manifest and mark
 * it received. Receipts live in SharedPreferences "__pushamplify" under "pending_markrecved" as
 * "uniqid:channel:millis[:status]". A "pending" entry still has to reach the server; an entry
 * without a status was sent, blocks repeats, and is dropped by a later removeFromPending once it
 * is a week old.
 */
package com.nordalia.targetact.client.pushamplify;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.Trigger;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import handlers.MessageReceivedHandler;

public class PushAmplifyUtil {

    private static final Object lock = new Object();
    /**
     * Kept across calls so that registerDevice can tell whether the scheduling thread it created
     * is still running.
     */
    private static Thread schedulerThread;

    /**
     * Copies each top-level JSON value into a Bundle by its runtime type; anything else, including
     * nested objects, arrays and JSONObject.NULL, is stored as its toString() text.
     */
    private static Bundle jsonToBundle(JSONObject json) throws JSONException {
        Iterator iter = json.keys();
        Bundle result = new Bundle();

        while(iter.hasNext()){
            String key = (String)iter.next();
            Object value = json.get(key);

            if (value instanceof Integer){
                result.putInt(key, (Integer)value);
            } else if (value instanceof Double){
                result.putDouble(key, (Double)value);
            } else if (value instanceof Float){
                result.putFloat(key, (Float)value);
            } else if (value instanceof Boolean){
                result.putBoolean(key, (Boolean)value);
            } else if (value instanceof Long){
                result.putLong(key, (Long)value);
            } else {
                result.putString(key, value.toString());
            }
        }

        return result;
    }

    /**
     * Receipts are appended, not replaced: the millis field makes each value new, so add succeeds
     * even when the same uniqid and channel are already listed, and older entries stay until
     * removeFromPending rewrites the set.
     */
    private static void addPendingReceipt(Context context, String uniqid, String channel) {
        PushAmplifyUtils.logInfo(context,"PushAmplify","adding '" + uniqid + "' to pending recv");
        HashSet<String> pendingReceipts = getPendingReceipts(context);
        // Entry format is "uniqid:channel:millis:status", for example "abc:pa:1000:pending".
        // Neither uniqid nor channel may contain ':' because the readers split on it.
        String val = uniqid + ":"+ channel +":"+System.currentTimeMillis()+":pending";
        if (pendingReceipts.add(val)) {
            SharedPreferences sprefs = context.getSharedPreferences("__pushamplify", Context.MODE_PRIVATE);
            sprefs.edit().putStringSet("pending_markrecved",pendingReceipts).apply();
        }
    }

    /**
     * Returns null until registerDevice has stored an id; fetchPushes skips the fetch in that
     * case.
     */
    public static String getDeviceId(Context context) {
        SharedPreferences sprefs = context.getSharedPreferences("__pushamplify", Context.MODE_PRIVATE);
        return sprefs.getString("device_id",null);
    }

    /**
     * Returns a mutable copy, so callers can add to it without changing the set object held by
     * SharedPreferences; an absent key gives an empty set.
     */
    private static HashSet<String> getPendingReceipts(Context context) {
        SharedPreferences sprefs = context.getSharedPreferences("__pushamplify", Context.MODE_PRIVATE);
        Set<String> pendingReceipts = sprefs.getStringSet("pending_markrecved", null);
        if (pendingReceipts == null) {
            pendingReceipts = new HashSet<String>();
        } else {
            pendingReceipts = new HashSet<String>(pendingReceipts);
        }
        return (HashSet<String>)pendingReceipts;
    }
    /**
     * Maps each listed uniqid to its channel whatever its status, so a receipt already sent and
     * one still pending both count as seen; if a uniqid appears several times, the set's iteration
     * order decides which channel is kept.
     */
    private static HashMap<String, String> getPendingChannels(Context context) {
        HashSet<String> pndngList=getPendingReceipts(context);
        HashMap<String, String> pendingMarkReceived=new HashMap<>();

        for (String val : pndngList) {
            String[] arr = val.split(":");
            String uqid = arr[0];
            String channel = arr[1];

            pendingMarkReceived.put(uqid,channel);

        }
        return pendingMarkReceived;

    }
    /**
     * Keys are "uniqid:channel"; entries with only three fields, as written by removeFromPending,
     * read as "received". Several entries for the same pair collapse into one key, keeping the
     * status of whichever is iterated last.
     */
    private static HashMap<String, String> getPendingStatuses(Context context) {
        HashSet<String> pndngList=getPendingReceipts(context);
        HashMap<String, String> pendingMarkReceived=new HashMap<>();
        for (String val : pndngList) {
            String[] arr = val.split(":");
            String uqid = arr[0];
            String channel = arr[1];
            String status = "received";
            if(arr.length>3) {
                status = arr[3];
            }
            pendingMarkReceived.put(uqid+":"+channel,status);

        }
        return pendingMarkReceived;

    }
    /**
     * An entry lacking a millis field gets the current time, so it counts as new for the seven-day
     * cut in removeFromPending; a non-numeric third field makes Long.parseLong throw
     * NumberFormatException.
     */
    private static HashMap<String, Long> getPendingTimestamps(Context context) {
        HashSet<String> pndngList=getPendingReceipts(context);
        HashMap<String, Long> pendingMarkReceived=new HashMap<>();
        for (String val : pndngList) {
            String[] arr = val.split(":");
            String uqid = arr[0];
            String channel = arr[1];
            Long timstp=System.currentTimeMillis();
            if(arr.length>2) {
                timstp = Long.parseLong(arr[2]);
            }

            pendingMarkReceived.put(uqid+":"+channel,timstp);

        }
        return pendingMarkReceived;

    }

    /**
     * Runs one fetch. It needs the PUSHAMPLIFY_APIKEY and PUSHAMPLIFY_HANDLER metadata and a
     * registered device id; without any of them it only resends pending receipts. The handler
     * class is loaded by name and needs a public no-argument constructor. Exceptions from loading,
     * the GET or parsing propagate to the caller and skip the resend at the end.
     */
    public static void fetchPushes(Context context) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, JSONException {
        PushAmplifyUtils.logInfo(context,"PushAmplify","getPushes");
        String apikey = PushAmplifyUtils.getMetaData(context, "PUSHAMPLIFY_APIKEY");
        String handlerClass = PushAmplifyUtils.getMetaData(context, "PUSHAMPLIFY_HANDLER");
        String deviceId = getDeviceId(context);
        PushAmplifyUtils.logInfo(context,"PushAmplify"," required params:  apikey:" + apikey + ", deviceid: " + deviceId  +", handler : "+handlerClass);
        if (apikey !=null && handlerClass !=null && deviceId !=null) {
            if (PushAmplifyUtils.isNetworkAvailable(context)) {
                MessageReceivedHandler handler;
                Class<?> handlerClazz = Class.forName(handlerClass);
                handler = (MessageReceivedHandler)handlerClazz.newInstance();
                String resp="";
                // Manufacturer and model are URL-encoded for the query, while apikey and deviceId
                // are appended as they are.
                String manufctr=URLEncoder.encode(Build.MANUFACTURER, "UTF-8");
                String model=URLEncoder.encode(Build.MODEL, "UTF-8");
                PushAmplifyUtils.logInfo(context,"PushAmplify"," host URL: " + PushAmplifyUtil.getServerUrl(context) + "get?apikey=" + apikey + "&deviceid=" + deviceId+"&mnfctr="+manufctr+"&model="+model);
                    resp = PushAmplifyUtils.httpGet(PushAmplifyUtil.getServerUrl(context) + "get?apikey=" + apikey + "&deviceid=" + deviceId+"&mnfctr="+manufctr+"&model="+model);

                PushAmplifyUtils.logInfo(context,"PushAmplify"," result: "+ resp);
                JSONObject result = new JSONObject(resp);

                // getString throws JSONException if "status" is missing, and any value other than
                // "success" leaves the response unused.
                if (result.getString("status").equals("success")) {
                    // Read once before the loop, so receipts marked during this loop are not in
                    // the map; a response listing the same uniqid twice hands it to the handler
                    // twice.
                    HashMap<String,String> pendingMarkReceived=getPendingChannels(context);

                    JSONArray pushData = result.getJSONArray("push_data");
                    for(int i = 0 ; i < pushData.length(); i++){
                        JSONObject itm = pushData.getJSONObject(i);
                        PushAmplifyUtils.logInfo(context,"PushAmplify","got push with uniqid '" + itm.getString("__pa_uniqid") + "'");

                        // Pushes already in the local pending list were received before and are skipped.
                        if(!pendingMarkReceived.containsKey(itm.getString("__pa_uniqid")))
                        {

                            boolean msgRecvSuccess=false;
                            Bundle b = jsonToBundle(itm);
                            try {
                                // Any Throwable from the handler counts as a failure, so the push
                                // is not marked and the next fetch that returns it offers it
                                // again.
                                msgRecvSuccess=handler.onMessageReceived(context, b);
                            } catch(Throwable t) {
                                // Log throwable and allow app to continue running
                                Log.e("PushAmplifyClient", "Error in onMessageReceived", t);
                            }
                            if(msgRecvSuccess) {
                                markPaPushReceived(context, itm.getString("__pa_uniqid"));
                            }
                            else {
                                Log.i("PushAmplifyClient","Not marking push as received, will be sent again");
                            }
                        }
                        else {
                            PushAmplifyUtils.logInfo(context,"PushAmplify","push with uniqid '" + itm.getString("__pa_uniqid") + "' already received hence not showing");

                        }
                    }
                }
            }
        }
        PushAmplifyUtils.logInfo(context,"PushAmplify","sending pending recvs");
        // Runs after every fetch that does not throw, including when metadata, device id or
        // network is missing.
        resendPendingReceipts(context);
    }

    /**
     * The default base URL ends in "/", and a configured PUSHAMPLIFY_SERVER needs one too, because
     * paths such as "get?" are appended directly.
     */
    private static String getServerUrl(Context context)
    {
        String serverUrl = PushAmplifyUtils.getMetaData(context,"PUSHAMPLIFY_SERVER");
        if (serverUrl==null) {
            serverUrl = "https://api.pushamplify.com/";
        }
        return serverUrl;
    }

    /**
     * Can be called repeatedly: each call schedules the recurring job on a background thread and
     * re-arms the repeating alarm, then returns the stored device id, generating and saving a
     * random UUID the first time.
     */
    public static String registerDevice(final Context context) {
        // A thread that has ended is replaced by a new one; a live thread is kept and not started
        // again.
        if (schedulerThread == null || !schedulerThread.isAlive()) {
            schedulerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
                        // setReplaceCurrent(true) with the fixed tag keeps one job that repeated
                        // calls overwrite, and the window of 0 to 14400 seconds lets it run any
                        // time within four hours.
                        Job myJob = dispatcher.newJobBuilder()
                                .setService(PushAmplifyFallbackService.class)
                                .setTag("__pushamplifyjob")
                                .setReplaceCurrent(true)
                                .setLifetime(Lifetime.FOREVER)
                                .setTrigger(Trigger.executionWindow(0, 4*60*60)) // At least once every 4 hours
                                .setRecurring(true)
                                .build();

                        dispatcher.mustSchedule(myJob);
                    } catch (Exception ex) {
                         ex.printStackTrace();
                    }

                }
            });
        }

        if(schedulerThread!=null) {
            // Only a thread in state NEW is started, since calling start() on a thread that has
            // already run throws IllegalThreadStateException.
            if (schedulerThread.getState() == Thread.State.NEW) {
                schedulerThread.start();
            }
        }

        PushAmplifyUtil.scheduleAlarm(context);

        SharedPreferences sprefs = context.getSharedPreferences("__pushamplify", Context.MODE_PRIVATE);
        String deviceId = sprefs.getString("device_id",null);
        if (deviceId==null) {
            deviceId = UUID.randomUUID().toString();
            // apply() writes to disk asynchronously, but the in-memory preferences already hold
            // the id, so getDeviceId sees it at once.
            sprefs.edit().putString("device_id",deviceId).apply();
        }
        return deviceId;
    }

    /**
     * FLAG_NO_CREATE returns null when no matching PendingIntent exists, so this looks for the
     * alarm's PendingIntent with the same receiver intent and request code as scheduleAlarm;
     * changing either in only one place breaks the match.
     */
    static boolean isAlarmSet(Context context) {
        Intent i = new Intent(context, PushAmplifyReceiver.class);
        PendingIntent pi;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pi = PendingIntent.getBroadcast(context, 98760, i, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_NO_CREATE);
        }
        else {
            pi = PendingIntent.getBroadcast(context, 98760, i, PendingIntent.FLAG_NO_CREATE);
        }
        return pi!=null;
    }

    /**
     * Answers true from the local receipt list without a network call; otherwise it asks the
     * "isrecved" endpoint, and returns false when offline, on I/O or JSON errors, or when the
     * status is not "success".
     */
    public static boolean isPushReceived(Context context, String uniqid) {
        String apikey = PushAmplifyUtils.getMetaData(context, "PUSHAMPLIFY_APIKEY");
        String deviceId = getDeviceId(context);

        JSONObject params = new JSONObject();

            HashMap<String, String> pndngList=getPendingChannels(context);
            if(pndngList.containsKey(uniqid)) {
                return true;
            }
        try {
            params.put("apikey",apikey);
            params.put("deviceid",deviceId);
            params.put("uniqid",uniqid);
        } catch (JSONException ex) {

        }

        try {
            if (PushAmplifyUtils.isNetworkAvailable(context)) {
                String resp=PushAmplifyUtils.httpGet(getServerUrl(context) + "isrecved?apikey=" + apikey + "&deviceid=" + deviceId + "&uniqid=" + uniqid);
                JSONObject result=new JSONObject(resp);
                if(result.getString("status").equals("success")) {
                    return result.getBoolean("received");
                }
            }

        } catch (IOException ex) {

        }  catch (JSONException ex) {

        }
        return false;
    }


    /**
     * Sends one receipt by POSTing a JSON body, whose response is only logged. With no network the
     * receipt is saved as pending and the method stops. After a POST that returns, the receipt is
     * added as pending and then rewritten without its status, so it remains only as a marker of a
     * push already seen.
     */
    private static void sendMarkReceived(Context context, String uniqid, String channel) {
        PushAmplifyUtils.logInfo(context,"PushAmplify","marking received uniqid '"+uniqid+"'");
        String apikey = PushAmplifyUtils.getMetaData(context, "PUSHAMPLIFY_APIKEY");
        String deviceId = getDeviceId(context);
        JSONObject params = new JSONObject();
        try {
            params.put("apikey",apikey);
            params.put("deviceid",deviceId);
            params.put("uniqid",uniqid);
            params.put("mnfctr", android.os.Build.MANUFACTURER);
            params.put("model",android.os.Build.MODEL);
            params.put("channel",channel);

        } catch (JSONException ex) {
            PushAmplifyUtils.logError(context,"PushAmplify"," markreceived  JSONEXCEPTION",ex);
        }

        try {
            if (PushAmplifyUtils.isNetworkAvailable(context)) {
                String res=PushAmplifyUtils.httpPost(getServerUrl(context) + "markrecved", params.toString());
                PushAmplifyUtils.logInfo(context,"PushAmplify"," markreceived  result: "+res);

            } else {
                PushAmplifyUtils.logInfo(context,"PushAmplify"," markreceived  No internet");
                addPendingReceipt(context, uniqid,channel);
                return;
            }
            // Adding before removing makes sure the entry exists even for a first-time receipt, so
            // removeFromPending has an entry to strip the status from.
            addPendingReceipt(context, uniqid,channel);
            removeFromPending(context,uniqid,channel);
        } catch (IOException ex) {
            PushAmplifyUtils.logError(context,"PushAmplify"," markreceived  IOException",ex);
            // On I/O failure, as with no network, the receipt stays in the pending list with status
            // "pending", so a later fetch resends it.
            addPendingReceipt(context, uniqid,channel);
        }
    }

    /**
     * Reports a push delivered through FCM with channel "fcm"; markPaPushReceived below uses "pa"
     * for pushes fetched by polling.
     */
    public static void markFcmReceived(Context context, String uniqid){
        sendMarkReceived(context,uniqid,"fcm");
    }

    private static void markPaPushReceived(Context context, String uniqid) {
        sendMarkReceived(context,uniqid,"pa");
    }

    /**
     * Rewrites the whole list as "uniqid:channel:millis:status", dropping the status of this receipt
     * only, so readers treat it as "received". Entries at least 7 days old are discarded.
     */
    private static void removeFromPending(Context context, String uniqid,String channel) {
        PushAmplifyUtils.logInfo(context,"PushAmplify","removing '" + uniqid + "' from pending recv");
        HashMap<String, Long> timestamps = getPendingTimestamps(context);
        HashMap<String, String> statuses = getPendingStatuses(context);
        HashSet<String> pndngList = new HashSet<String>();

        Set<String> keys = timestamps.keySet();
        Long notificationAge;

        PushAmplifyUtils.logInfo(context,"PushAmplify","Total Number of Existing Notification "+timestamps.size());
        for(String key: keys){
            // Timestamps are keyed by "uniqid:channel", so the age test applies per pair.
            notificationAge = System.currentTimeMillis()-timestamps.get(key);

            if(notificationAge >= DateUtils.WEEK_IN_MILLIS) {
                PushAmplifyUtils.logInfo(context,"PushAmplify","Pending Notification removed "+key+":"+timestamps.get(key));
                continue;
            }
            // Example: with "a:pa:1000:pending" and "b:fcm:2000:pending" and a call for a and pa,
            // the set becomes "a:pa:1000" and "b:fcm:2000:pending", provided both are under a week
            // old.
            pndngList.add(key+":"+timestamps.get(key) + (key.equals(uniqid+":"+channel) ? "" : ":"+statuses.get(key)));
        }
        SharedPreferences sprefs = context.getSharedPreferences("__pushamplify", Context.MODE_PRIVATE);
        sprefs.edit().putStringSet("pending_markrecved", pndngList).apply();
    }

    /**
     * Resends each receipt whose status is not "received", that is, those still pending; while the
     * network is still down, each sendMarkReceived call adds another pending entry stamped with
     * the current time.
     */
    private static void resendPendingReceipts(Context context) {
        HashMap<String,String> statuses = getPendingStatuses(context);
        for (Map.Entry<String, String> entry : statuses.entrySet()) {
            if(entry.getValue().equalsIgnoreCase("received")) {
                continue;
            }
            String[] arr=entry.getKey().split(":");
            String uqid=arr[0];
            String channel=arr[1];
            PushAmplifyUtils.logInfo(context, "PushAmplify", "sending pending recv of uniqid '" + uqid+"'");
            sendMarkReceived(context, uqid,channel);
        }
    }

    /**
     * Creates or updates the broadcast PendingIntent for PushAmplifyReceiver and registers an
     * inexact repeating wakeup alarm that first fires right away, then about every
     * PUSHAMPLIFY_INTERVAL_MINS minutes (default 30, so 30 × 60,000 = 1,800,000 ms). Registering
     * with the same PendingIntent replaces the earlier alarm instead of adding a second one.
     */
    static void scheduleAlarm(Context context) {

        try {
            Intent i = new Intent(context, PushAmplifyReceiver.class);
            PendingIntent pi;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pi = PendingIntent.getBroadcast(context, 98760, i, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
            }
            else {
                pi = PendingIntent.getBroadcast(context, 98760, i, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            PushAmplifyUtils.logInfo(context, "PushAmplify ", " SetAlarm has set");
            AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            int interval =  PushAmplifyUtils.getMetaInt(context,"PUSHAMPLIFY_INTERVAL_MINS",30);// default fetch updates every 30 minutes,
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),60*1000*interval, pi);

        } catch (SecurityException ex) {
            // A SecurityException is only logged, leaving no alarm until the fallback job finds it
            // missing.
            PushAmplifyUtils.logInfo(context, "Security Exception", ex.getMessage());

        }
    }

}
