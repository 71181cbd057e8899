/*
 * Handles a tap on a pushed notification: it reads the extras the notification intent carries,
 * dismisses the notification, optionally sends a broadcast to a receiver named in manifest
 * meta-data, copies a coupon code, and reports a push-open event through TargetActClient. It then
 * builds the target intent: an activity class loaded by name, or a VIEW intent on a URI, chosen by
 * "typeofaction". For carousel notifications, the selected item's data overrides those values.
 * Launch failures are sent as "push open error" events. Other exceptions go to logError, which
 * packs the intent extras into the same kind of event.
 */
package com.nordalia.targetact.client;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import support.GamoogaException;

public class GcmActivityShower extends Activity {

	
	/**
	 * Puts stringToCopy on the clipboard with data as the clip label, then shows data itself as a
	 * long toast; the toast is posted through runOnUiThread so it runs on the main thread.
	 */
	private void copyToClipboard(final String stringToCopy,final String data){
		ClipboardManager clipboard = (ClipboardManager) GcmActivityShower.this.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText(data, stringToCopy);
		clipboard.setPrimaryClip(clip); 
		
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), data , Toast.LENGTH_LONG).show();
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();		
		try {			
			// kvs holds a JSON object string whose entries are later copied, as string extras,
			// onto the launched intent.
			String kvp = intent.getStringExtra("kvs");			
			String activity = intent.getStringExtra("activity");
			// Outside the carousel path, only "1" builds a VIEW intent; any other non-null value
			// loads uri as an activity class.
			String deeplink = intent.getStringExtra("typeofaction");
			// deeplink 0 is activty, 1 is browser
			String play_gif = intent.getStringExtra("play_gif");
			String runId = intent.getStringExtra("__run_id");
			String traceId = intent.getStringExtra("__trace_id");
			String pushTag = intent.getStringExtra("__push_tag");
			String trigId = intent.getStringExtra("trig_id");	
			String couponCode = intent.getStringExtra("couponCodeData");		
			Bundle notifBundle = intent.getBundleExtra("__push_body");
				
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			TargetActClient.clearBitmapCache(traceId);			
			
			// dismiss the clicked notification
			try {
				// The notification is matched by tag plus numeric id, so runId must parse as an
				// int; a NumberFormatException here skips all steps below and reaches logError
				// through the catch near the end.
				mNotificationManager.cancel(pushTag,Integer.parseInt(runId));
				
				String pushClickReceiver = TargetActClient.readMetaData(this, "NORDALIA_PUSH_OPEN_CLICK_EVENT_RECEIVER");
				// A missing or blank meta-data value skips the broadcast; otherwise the value is
				// loaded as a class and sent an immutable broadcast with request code 999,
				// FLAG_UPDATE_CURRENT replacing the extras of a matching pending intent.
				if(pushClickReceiver != null && !pushClickReceiver.trim().equalsIgnoreCase("") ){
					Intent tempIntent = new Intent(this, Class.forName(pushClickReceiver));
					tempIntent.putExtra("is_push_clicked", true);
					tempIntent.putExtra("__nordalia", true);
					PendingIntent pendingSwitchIntent = PendingIntent.getBroadcast(this, 999, tempIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
					pendingSwitchIntent.send(); 
				}
				
				
				if(couponCode != null && !couponCode.equalsIgnoreCase("")){
					copyToClipboard(couponCode, "Copied");					
				}
				
				// finish only marks the activity to close; the code below still runs within this
				// onCreate call and starts the target.
				GcmActivityShower.this.finish();
				try{
					// The client is initialised on demand so the pushEvent calls below work even
					// when this tap started the process.
					if( !TargetActClient.getInstance().isInitialized()){
						TargetActClient.getInstance().initializeWithRetry(GcmActivityShower.this, false);
					}
					if(play_gif != null){
						TargetActClient.getInstance().onStateChanged(pushTag,runId);
					}
					JSONObject pushOpenEvtData = new JSONObject();
					try{
						pushOpenEvtData.put("trace_id" , traceId);
						pushOpenEvtData.put("device" , notifBundle.getString("device","android_???"));
						pushOpenEvtData.put("device_make", android.os.Build.MANUFACTURER);
						pushOpenEvtData.put("device_model", android.os.Build.MODEL);
						// A run id of "0" is left out of the event; a run id of "17" adds run_id
						// "17".
						if(!runId.equals("0")){ pushOpenEvtData.put("run_id", runId);}
					}catch(JSONException jSE){
						
					}
					TargetActClient.getInstance().pushEvent("^push open - "+trigId,pushOpenEvtData);
				
					String uri = activity;
					JSONObject kvsJson = new JSONObject();				
					
					if(kvp != null && !kvp.equals("")){
						kvsJson = new JSONObject(kvp);
					}
					
					Intent goToActivity = null;
					if(intent.hasExtra("carouselInfo")){
						// Do data parsing and override all the values for uri and kvs ...
						String selectedImageString = intent.getStringExtra("selectedImage");
						int selectedImage = 0;
						if(selectedImageString != null ){
							// With no selectedImage extra the first carousel item is used; "2"
							// picks the third entry of the data array.
							selectedImage =  Integer.valueOf(selectedImageString);
						}
						JSONObject carouselInfo = new JSONObject(intent.getStringExtra("carouselInfo"));
						
						JSONObject data =carouselInfo.getJSONArray("data").getJSONObject(selectedImage);
						
						// override all the values
						deeplink = (data.has("typeofaction") ? data.getString("typeofaction") : deeplink);						
						// a non-empty activity takes precedence over the deeplink
						if(data.has("activity") && data.getString("activity") != null
								&& !data.getString("activity").equalsIgnoreCase("")){
							// Order of overrides: a non-empty activity beats deeplink, and a
							// non-empty uri set at 132 overrides both.
							uri = data.getString("activity");
						} else if(data.has("deeplink") && data.getString("deeplink") != null  && !data.getString("deeplink").equalsIgnoreCase("")){
							uri = data.getString("deeplink");
						}
						if(data.has("kvs") && !data.getString("kvs").equals("")){
							kvsJson = new JSONObject(data.getString("kvs"));
						}
						if(data.has("uri") && !data.getString("uri").equals("")){
							uri = data.getString("uri");
						}
						
						// In the carousel path "0" means an activity class and any other value a
						// VIEW intent, the reverse default of the non-carousel branch below.
						if ( deeplink.equals("0") ) {
							goToActivity = new Intent( this, Class.forName(uri) );
						} else {
							Uri jumpUrl = Uri.parse(uri);
							// The marker parameter is appended to the existing query, so a URI
							// ending in ?id=5 becomes ?id=5&__nordalia=true.
							jumpUrl = jumpUrl.buildUpon().appendQueryParameter("__nordalia", "true").build();
							goToActivity = new Intent(Intent.ACTION_VIEW,jumpUrl);
						}
					} else if ( deeplink.equals("1") ) {
						Uri jumpUrl = Uri.parse(uri);
						
						jumpUrl = jumpUrl.buildUpon().appendQueryParameter("__nordalia", "true").build();
						
						goToActivity = new Intent(Intent.ACTION_VIEW,jumpUrl);
					} else {
						goToActivity = new Intent( this, Class.forName(uri) );
					}
					
					// CLEAR_TOP is added for specific app keys only
					String appKey = TargetActClient.getInstance().getCompanyId(GcmActivityShower.this);
					if(appKey != null && (appKey.equals("<APP_KEY_1>") || appKey.equals("<APP_KEY_2>"))){
						// setFlags replaces any flags the intent had with CLEAR_TOP alone.
						goToActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					}
					goToActivity.putExtra("__push_body", notifBundle);
					// allways match from push to activity...
					
					try{
						// Each value is read with getString; a JSONException stops copying the
						// remaining keys, but the launch still goes ahead.
						Iterator<?> iter = kvsJson.keys();
						while (iter.hasNext()) {
						    String key = (String) iter.next();
						    goToActivity.putExtra(key, kvsJson.getString(key));
						}
					}catch(JSONException jE){						
					}
					goToActivity.putExtra("__nordalia", true);
					startActivity(goToActivity);
				}catch(GamoogaException gE){
					// the SDK is unavailable, nothing is opened
					return;
				}catch(ActivityNotFoundException e){			
					// Raised by startActivity when nothing can handle the intent, for example no
					// app for a VIEW URI.
					TargetActClient.logE( GcmActivityShower.this, "PushClient", "Unable to open activity", e );
					
					// send failed event
					JSONObject pushFailedEvtData = new JSONObject();
					try {
						pushFailedEvtData.put("error", "ActivityNotFound");
						pushFailedEvtData.put("run_id",runId);
						pushFailedEvtData.put("trace_id",traceId);
						pushFailedEvtData.put("device_make", android.os.Build.MANUFACTURER);
						pushFailedEvtData.put("device_model", android.os.Build.MODEL);						
					} catch (JSONException jE) {
					}
					TargetActClient.getInstance().pushEvent("^push open error - "+trigId,pushFailedEvtData);
				}catch(ClassNotFoundException e){
					// Raised by Class.forName when uri does not name a loadable class; reported
					// like the case above but tagged ClassNotFound.
					TargetActClient.logE( GcmActivityShower.this, "PushClient","Unable to open activity", e );
					// send failed event
					JSONObject pushFailedEvtData = new JSONObject();
					try {
						pushFailedEvtData.put("error", "ClassNotFound");
						pushFailedEvtData.put("run_id", runId);
						pushFailedEvtData.put("trace_id", traceId);
						pushFailedEvtData.put("device_make", android.os.Build.MANUFACTURER);
						pushFailedEvtData.put("device_model", android.os.Build.MODEL);	
					} catch (JSONException jE) {
					}
					TargetActClient.getInstance().pushEvent("^push open error - "+trigId,pushFailedEvtData);
					
				} catch (JSONException jsone){						
						// A malformed kvs or carouselInfo string is only logged here; no error
						// event is sent.
						TargetActClient.logE(GcmActivityShower.this, "JSONException:", "eror parsing", jsone );						
				}				

			} catch (Exception e1) {
				logError(intent, e1, "^push open error - "+trigId);
			} 
		} catch (Exception e) {
			// Reached when reading extras or getting the NotificationManager fails; a missing
			// trig_id becomes the text "null" in the event name.
			Intent intent1 = getIntent();
			String pushId = intent1.getStringExtra("trig_id");
			if(pushId == null){
				pushId = "null";
			}
			logError(intent1, e, "^push open error - "+pushId);			
		}
	}
	
	
	/**
	 * Sends eventName with the exception message, its stack trace, the trace id, the run id unless
	 * it is "0", and all intent extras as URL-encoded JSON under "args"; every exception is
	 * swallowed so reporting cannot break onCreate.
	 */
	private void logError(Intent intent, Exception exceptionThrowed, String eventName ){
		try{
			String traceStr = Log.getStackTraceString(exceptionThrowed);
			String exceptionMsg = exceptionThrowed.getMessage();
			
			JSONObject extraData = new JSONObject();		
			for(String key: intent.getExtras().keySet()){
				try{
					// Each extra is stored as-is; a value JSONObject rejects is skipped without
					// losing the others.
					extraData.put(key, intent.getExtras().get(key));
				}catch(JSONException jE){}
			}
			
			JSONObject pushFailedEvtData = new JSONObject();
			try {
				pushFailedEvtData.put("extype", exceptionMsg);
				pushFailedEvtData.put("extrace", traceStr);						
				pushFailedEvtData.put("trace_id",intent.getStringExtra("__trace_id"));
				// Comparing from the "0" literal keeps a missing run id from throwing.
				if(!"0".equals(intent.getStringExtra("__run_id"))){
					pushFailedEvtData.put("run_id",intent.getStringExtra("__run_id"));	
				}
				pushFailedEvtData.put("args", URLEncoder.encode(extraData.toString(), "UTF-8"));
			} catch (JSONException jE) {				
			}
			if( !TargetActClient.getInstance().isInitialized() ){
				TargetActClient.getInstance().initializeWithRetry(GcmActivityShower.this, false);
			}
			TargetActClient.getInstance().pushEvent(eventName,pushFailedEvtData);
		}catch (Exception ex) {}
	}
}
