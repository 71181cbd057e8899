/*
 * Holds process-wide state shared by the tracker and the handlers: the Android context recorded by
 * init, and a map from each source to the data points gathered for it. fillBundle copies one
 * source's data points into a Bundle as strings.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class EventDataStore {
    public static final EventDataStore INSTANCE = new EventDataStore();
    private static Context context;
    private static Map<AnalyticsSource, Map<String, Object>> eventData = new HashMap();

    private EventDataStore() {
    }

    public final Map<AnalyticsSource, Map<String, Object>> getEventData() {
        return eventData;
    }

    public final Context getContext() {
        return context;
    }

    public final void setContext(Context context) {
        EventDataStore.context = context;
    }

    public final Bundle fillBundle(AnalyticsSource eventSource, Bundle bundle) {
        Intrinsics.checkNotNullParameter(eventSource, "eventSource");
        Intrinsics.checkNotNullParameter(bundle, "bundle");
        if (eventData != null) {
            Map<String, Object> sourceData = eventData.get(eventSource);
            if (sourceData != null) {
                // Each value is stored through toString, and a null value stores a null string;
                // keys already in the bundle are overwritten. A source with no data leaves the
                // bundle unchanged.
                for (Map.Entry<String, Object> entry : sourceData.entrySet()) {
                    Object value = entry.getValue();
                    bundle.putString(entry.getKey(), value != null ? value.toString() : null);
                }
            }
        }
        return bundle;
    }
}
