/*
 * Handles taps on rich push actions by handing the broadcast's extras to
 * TargetActClient.onFcmMessage, initializing the SDK first when it is not yet initialized.
 */
package com.nordalia.targetact.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.annotation.Keep;

import support.GamoogaException;

@Keep
public class RichPushActionReceiver extends BroadcastReceiver {

    public RichPushActionReceiver() {
    }

    @Override
    @Keep
    public void onReceive(final Context context, final Intent intent) {
        // The work runs on AsyncTask's background executor, so initialization and message handling
        // stay off the main thread that calls onReceive.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (!TargetActClient.getInstance().isInitialized()) {
                    try {
                        TargetActClient.logD(context, "Nordalia", " : Push Action Initializing the SDK");
                        TargetActClient.getInstance().initialize(context);
                        TargetActClient.getInstance().onFcmMessage(intent.getExtras());
                    } catch (GamoogaException e) {
                        // If initialization fails, the failure is logged and the action is not
                        // handled.
                        TargetActClient.logE(context,"Nordalia","CompanyIdNotInManifestException",e);
                        e.printStackTrace();
                    }
                } else {
                    TargetActClient.logD(context, "Nordalia", " : Push Action handling push action");
                    TargetActClient.getInstance().onFcmMessage(intent.getExtras());

                }
            }
        });
    }
}
