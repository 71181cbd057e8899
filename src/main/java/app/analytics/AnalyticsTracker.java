/*
 * Lists what a tracker offers: setting its configuration, starting up with an Android context,
 * logging events, attaching data points to a source, and setting user properties.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.Map;

public interface AnalyticsTracker {
    void addDataPoints(AnalyticsSource eventSource, Map<String, ? extends Object> dataPoints);

    void init(Context context);

    void logEvent(String eventName, Bundle dataPoints);

    void setConfig(AnalyticsConfig analyticsConfig);

    void setUserProperty(AnalyticsSource eventSource, String name, String value);
}
