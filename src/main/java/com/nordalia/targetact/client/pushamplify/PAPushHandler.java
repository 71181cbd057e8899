/*
 * Message handler for PushAmplify pushes, which hands each fetched push's bundle to
 * TargetActClient after initializing it. Returning true lets the caller mark the push received.
 * @Keep preserves the class so it can be loaded by name from the PUSHAMPLIFY_HANDLER metadata.
 */
package com.nordalia.targetact.client.pushamplify;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Keep;

import com.nordalia.targetact.client.TargetActClient;

import handlers.MessageReceivedHandler;

@Keep
public class PAPushHandler implements MessageReceivedHandler {
    @Override
    @Keep
    public boolean onMessageReceived(Context context, Bundle extras) {
        Log.d("PushAmplifyApp", "onMessageReceived " + extras);
        try {
            TargetActClient.getInstance().initializeWithRetry(context,false);
            TargetActClient.getInstance().onPushAmplifyMessage(extras);
        } catch (Exception ex){
            ex.printStackTrace();
            // Not marked received, so the next fetch offers the push again.
            return false;
        }
        return true;
    }
}
