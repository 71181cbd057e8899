package com.nordalia.targetact.client;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.List;

import standins.StandIns;
import support.CustomActionListener;
import testsupport.Await;

/**
 * Waits for the engagement client the app started to be running for a visitor.
 */
public final class ClientProbe {
    private ClientProbe() {
    }

    /** The client's visitor id, once its "started session" has reached the tracker. */
    public static String visitorId() {
        TargetActClient client = TargetActClient.getInstance();
        Await.until("the engagement client's visitor", () -> client.visitorId != null
                && StandIns.tracker().eventNames(client.visitorId).contains("started session"));
        return client.visitorId;
    }

    /**
     * The context the client keeps: the application of the first test in this process, since the
     * client starts once per process.
     */
    public static Context context() throws ReflectiveOperationException {
        Field appContext = TargetActClient.class.getDeclaredField("appContext");
        appContext.setAccessible(true);
        return (Context) appContext.get(TargetActClient.getInstance());
    }

    /**
     * A listener that adds each custom action's args to the list; the caller holds it, since the
     * client keeps only a weak reference.
     */
    public static CustomActionListener recording(List<String> customActions) {
        return new CustomActionListener() {
            @Override
            public void onCustomAction(String args) {
                customActions.add(args);
            }

            @Override
            public void onPushReceived(String pushName) {
            }
        };
    }
}
