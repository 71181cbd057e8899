/*
 * Sends analytics calls to one of two destinations, chosen by source. getHandler returns a shared
 * Handler whose logEvent copies the caller's Bundle, adds the data points EventDataStore keeps for
 * that source, logs the details and then calls that handler's send. The Google handler writes to
 * FirebaseAnalytics only when EventDataStore has a context, but passes every event to
 * EventsDataProcessor either way. The Nordalia handler pushes events and user properties only
 * while the TargetActClient is initialized and drops them otherwise.
 */
package app.dispatch

import android.os.Bundle
import app.analytics.AnalyticsLogger
import app.analytics.AnalyticsSource
import app.analytics.EventDataStore
import app.fenlalio.EventsDataProcessor
import com.google.firebase.analytics.FirebaseAnalytics
import com.nordalia.targetact.client.TargetActClient
import org.json.JSONObject

/**
 * Hands each event and user property to the destination of its source. Every event first gets the
 * data points stored for that source.
 */
object AnalyticsDispatcher {

    abstract class Handler(private val source: AnalyticsSource) {
        fun logEvent(eventName: String, dataPoints: Bundle) {
            // fillBundle is handed a copy of dataPoints, never the caller's own Bundle.
            val data = EventDataStore.INSTANCE.fillBundle(source, Bundle(dataPoints))
            AnalyticsLogger.INSTANCE.logEventDetails(source, eventName, data, TAG)
            send(eventName, data)
        }

        protected abstract fun send(eventName: String, data: Bundle)

        abstract fun setUserProperty(name: String, value: String?)
    }

    private const val TAG = "AnalyticsDispatcher"

    private val googleAnalytics = object : Handler(AnalyticsSource.GOOGLE_ANALYTICS) {
        override fun send(eventName: String, data: Bundle) {
            EventDataStore.INSTANCE.context?.let { FirebaseAnalytics.getInstance(it).logEvent(eventName, data) }
            EventsDataProcessor.processEventsLogs(eventName, data)
        }

        override fun setUserProperty(name: String, value: String?) {
            EventDataStore.INSTANCE.context?.let { FirebaseAnalytics.getInstance(it).setUserProperty(name, value) }
        }
    }

    private val nordaliaAnalytics = object : Handler(AnalyticsSource.NORDALIA_ANALYTICS) {
        override fun send(eventName: String, data: Bundle) {
            val client = TargetActClient.getInstance()
            if (client.isInitialized) {
                val json = JSONObject()
                // JSONObject.wrap gives null for a value it cannot convert, and putting null under
                // a key leaves that key out of the JSON.
                data.keySet().forEach { key -> json.put(key, JSONObject.wrap(data.get(key))) }
                client.pushEvent(eventName, json)
            }
        }

        override fun setUserProperty(name: String, value: String?) {
            val client = TargetActClient.getInstance()
            if (client.isInitialized) {
                client.pushProperty(name, value)
            }
        }
    }

    /**
     * The when has to cover every AnalyticsSource constant to compile, so each source has exactly
     * one shared handler.
     */
    fun getHandler(source: AnalyticsSource): Handler = when (source) {
        AnalyticsSource.GOOGLE_ANALYTICS -> googleAnalytics
        AnalyticsSource.NORDALIA_ANALYTICS -> nordaliaAnalytics
    }
}
