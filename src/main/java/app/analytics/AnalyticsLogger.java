package app.analytics;

import android.os.Bundle;
import android.util.Log;

import o4.i_2;

public final class AnalyticsLogger {
    public static final AnalyticsLogger INSTANCE = new AnalyticsLogger();

    private AnalyticsLogger() {
    }

    public final void logDebug(String tag, String message) {
        i_2.f(tag, "tag");
        i_2.f(message, "message");
        // logEnabled defaults to false, so nothing is logged until a config turns it on.
        if (AnalyticsConfigStore.INSTANCE.getConfig().getLogEnabled()) {
            Log.i(tag, message);
        }
    }

    public final void logEventDetails(AnalyticsSource eventSource, String eventName, Bundle data, String tag) {
        i_2.f(eventSource, "eventSource");
        i_2.f(eventName, "eventName");
        i_2.f(data, "data");
        i_2.f(tag, "tag");
        // The message is built even when logging is off, because the check happens in logDebug.
        StringBuilder builder = new StringBuilder();
        builder.append(eventSource);
        builder.append(" -> ");
        builder.append(eventName);
        builder.append(" : ");
        // The bundle is shown through its toString text.
        builder.append(data);
        logDebug(tag, builder.toString());
    }
}
