/*
 * Writes analytics debug output to the Android log at info level, and only while the stored config
 * has logging on. logEventDetails formats an event as "source -> name : bundle" and sends it
 * through the same check.
 */
package app.analytics;

import android.os.Bundle;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

public final class AnalyticsLogger {
    public static final AnalyticsLogger INSTANCE = new AnalyticsLogger();

    private AnalyticsLogger() {
    }

    public final void logDebug(String tag, String message) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(message, "message");
        // The config is read again on every call, so a later setConfig or setLogEnabled takes
        // effect at once.
        if (AnalyticsConfigStore.INSTANCE.getConfig().getLogEnabled()) {
            Log.i(tag, message);
        }
    }

    public final void logEventDetails(AnalyticsSource eventSource, String eventName, Bundle data, String tag) {
        Intrinsics.checkNotNullParameter(eventSource, "eventSource");
        Intrinsics.checkNotNullParameter(eventName, "eventName");
        Intrinsics.checkNotNullParameter(data, "data");
        Intrinsics.checkNotNullParameter(tag, "tag");
        StringBuilder builder = new StringBuilder();
        builder.append(eventSource);
        builder.append(" -> ");
        builder.append(eventName);
        builder.append(" : ");
        builder.append(data);
        logDebug(tag, builder.toString());
    }
}
