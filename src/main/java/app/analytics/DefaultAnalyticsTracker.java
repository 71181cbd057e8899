/*
 * Implements AnalyticsTracker by keeping configuration in AnalyticsConfigStore and the context and
 * per-source data points in EventDataStore. Events and user properties are forwarded to the
 * handler that AnalyticsDispatcher returns for each source. init should run before events are
 * logged, because it records the context and calls AnalyticsStarter.start. logEvent sends one
 * event to every default source in the current config.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;

import app.dispatch.AnalyticsDispatcher;
import app.startup.AnalyticsStarter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class DefaultAnalyticsTracker implements AnalyticsTracker {
    @Override
    public void setConfig(AnalyticsConfig analyticsConfig) {
        Intrinsics.checkNotNullParameter(analyticsConfig, "analyticsConfig");
        AnalyticsConfigStore.INSTANCE.setConfig(analyticsConfig);
    }

    @Override
    public void init(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        EventDataStore.INSTANCE.setContext(context);
        AnalyticsStarter.Companion.start();
    }

    @Override
    public void logEvent(String eventName, Bundle dataPoints) {
        Intrinsics.checkNotNullParameter(eventName, "eventName");
        Intrinsics.checkNotNullParameter(dataPoints, "dataPoints");
        // The source list is read from the store when the event is logged, so a setConfig call
        // changes where all later events go.
        logEventToSources(AnalyticsConfigStore.INSTANCE.getConfig().getDefaultAnalyticsSources(), eventName, dataPoints);
    }

    @Override
    public void addDataPoints(AnalyticsSource eventSource, Map<String, ? extends Object> dataPoints) {
        Intrinsics.checkNotNullParameter(eventSource, "eventSource");
        Intrinsics.checkNotNullParameter(dataPoints, "dataPoints");
        Map<AnalyticsSource, Map<String, Object>> eventData = EventDataStore.INSTANCE.getEventData();
        // The first call for a source stores a copy of the caller's map. Later calls merge into that
        // stored map.
        boolean isNewSource = eventData != null && !eventData.containsKey(eventSource);
        if (isNewSource) {
            if (eventData instanceof HashMap) {
                // The copy means later changes to the caller's map are not seen. The put only
                // happens when the store's map is a HashMap, which EventDataStore's initial map
                // is.
                eventData.put(eventSource, new HashMap<>(dataPoints));
            }
            return;
        }
        if (eventData == null) {
            return;
        }
        // For example, adding {a=1} and then {a=2, b=3} for one source leaves {a=2, b=3}, because
        // putAll overwrites matching keys.
        Map<String, Object> sourceData = eventData.get(eventSource);
        if (sourceData instanceof HashMap) {
            sourceData.putAll(dataPoints);
        }
    }

    @Override
    public void setUserProperty(AnalyticsSource eventSource, String eventName, String value) {
        Intrinsics.checkNotNullParameter(eventSource, "eventSource");
        Intrinsics.checkNotNullParameter(eventName, "eventName");
        // The config is not checked here, so the property reaches the given source whether or not
        // it is in the default source list.
        AnalyticsDispatcher.INSTANCE.getHandler(eventSource).setUserProperty(eventName, value);
    }

    public void logEventToSources(List<? extends AnalyticsSource> eventSources, String eventName, Bundle dataPoints) {
        Intrinsics.checkNotNullParameter(eventSources, "eventSources");
        Intrinsics.checkNotNullParameter(eventName, "eventName");
        Intrinsics.checkNotNullParameter(dataPoints, "dataPoints");
        // Sources are handled in list order and all share the same Bundle instance; a source
        // listed twice receives the event twice.
        Iterator<? extends AnalyticsSource> it = eventSources.iterator();
        while (it.hasNext()) {
            logEventToSource(it.next(), eventName, dataPoints);
        }
    }

    public void logEventToSource(AnalyticsSource eventSource, String eventName, Bundle dataPoints) {
        Intrinsics.checkNotNullParameter(eventSource, "eventSource");
        Intrinsics.checkNotNullParameter(eventName, "eventName");
        Intrinsics.checkNotNullParameter(dataPoints, "dataPoints");
        AnalyticsDispatcher.INSTANCE.getHandler(eventSource).logEvent(eventName, dataPoints);
    }
}
