/*
 * Receives the repeating alarm set by PushAmplifyUtil.scheduleAlarm and runs one push fetch on a
 * background thread when the network is available. Each checked exception that fetchPushes
 * declares is caught and logged, so a failed fetch simply waits for the next alarm. The pending
 * broadcast is finished in every outcome.
 */
package com.nordalia.targetact.client.pushamplify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;

import org.json.JSONException;

public class PushAmplifyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Keeps the broadcast pending until the fetch ends, so the process is not dropped meanwhile.
        final PendingResult pendingResult = goAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // EXTRA_ALARM_COUNT counts alarm deliveries batched into this broadcast; -100 is
                // logged when the intent lacks it.
                PushAmplifyUtils.logInfo(context,"PushAmplify","onHandleIntent of service, count: " + intent.getIntExtra(Intent.EXTRA_ALARM_COUNT, -100));

                try {
                    if (PushAmplifyUtils.isNetworkAvailable(context)) {
                        PushAmplifyUtil.fetchPushes(context);
                    }
                } catch (ClassNotFoundException e) {
                    PushAmplifyUtils.logError(context,"PushAmplify","onHandleIntent ClassNotFoundException error",e);
                } catch (IllegalAccessException e) {
                    PushAmplifyUtils.logError(context,"PushAmplify","onHandleIntent IllegalAccessException error",e);
                } catch (java.lang.InstantiationException e) {
                    PushAmplifyUtils.logError(context,"PushAmplify","onHandleIntent InstantiationException error",e);
                } catch (JSONException e) {
                    PushAmplifyUtils.logError(context,"PushAmplify","onHandleIntent JSONException error",e);
                } catch (IOException e) {
                    PushAmplifyUtils.logError(context,"PushAmplify","onHandleIntent IOException error",e);
                } finally {
                    // After goAsync, finish() must run once the work ends; the finally block
                    // ensures that even when fetchPushes throws.
                    pendingResult.finish();
                }
            }
        }).start();
    }

}
