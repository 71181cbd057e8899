/*
 * Turns an event name and a Bundle of data points into a JSON record and, when the log config
 * enables logging, stores it in the log database from a coroutine. processEventsLogs is the entry
 * point: it starts the sync manager once, then launches parseEventsLogs. That method builds the
 * JSON through createEventJson, buildEventJson and bundleToJson, and inserts it as an EventLog.
 * SyncManager.isRunning is the shared flag that keeps the sync from starting twice.
 */
package app.fenlalio

import android.os.Bundle
import android.util.Log
import `in`.redbus.networkmodule.NetworkManagerImpl
import `in`.redbus.networkmodule.config.ConfigProvider
import `in`.redbus.tintin.loginspector.storage.LogDatabase
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject
import app.events.EventLog
import sync.SyncManager

/**
 * Builds the JSON for a UX event and stores it in the log database when
 * logging is enabled in the log config.
 */
object EventsDataProcessor {

    /** These keys are written as top-level fields, not into the event body. */
    private fun isPayloadKey(key: String): Boolean =
        key != "uxEventType" && key != "page" && key != "BusinessUnit"

    private fun bundleToJson(dataPoints: Bundle): JSONObject {
        val body = JSONObject()
        dataPoints.keySet().forEach { key ->
            try {
                if (isPayloadKey(key)) {
                    // JSONObject.wrap converts Bundle values such as collections, arrays and maps
                    // into JSON types. A put that throws JSONException, for example one given a
                    // NaN double, drops only that key.
                    body.put(key, JSONObject.wrap(dataPoints.get(key)))
                }
            } catch (e: JSONException) {
                // Skip malformed entries.
            }
        }
        return body
    }

    private fun buildEventJson(eventName: String, dataPoints: Bundle): JSONObject {
        val eventJson = JSONObject()
        // The timestamp records when the JSON is built, not when the row is inserted.
        eventJson.put("reqTime", System.currentTimeMillis())
        eventJson.put("uxEName", eventName)
        eventJson.put("uxEBody", bundleToJson(dataPoints))
        if (dataPoints.containsKey("uxEventType")) {
            eventJson.put("uxEType", dataPoints.getString("uxEventType"))
        }
        if (dataPoints.containsKey("page")) {
            eventJson.put("page", dataPoints.getString("page"))
        }
        // If the bundle has no BusinessUnit key, the business unit defaults to "BUS".
        eventJson.put("BusUn", if (dataPoints.containsKey("BusinessUnit")) dataPoints.getString("BusinessUnit") else "BUS")
        return eventJson
    }

    private fun initSyncLogger() {
        // Locking on SyncManager makes the check and set of isRunning one step, so concurrent
        // calls start the sync at most once. The flag is set even when no application is
        // available.
        synchronized(SyncManager) {
            if (!SyncManager.isRunning) {
                Log.i("MRI", "MRI LoggingInterceptor intercept Sync Start")
                SyncManager.isRunning = true
                val networkManager = NetworkManagerImpl.getInstance()
                networkManager.application?.let { SyncManager.start(it) }
            }
        }
    }

    suspend fun parseEventsLogs(eventName: String, dataPoints: Bundle) {
        val eventsLogsJson = createEventJson(eventName, dataPoints)
        // Without an application the event JSON is built but not stored.
        NetworkManagerImpl.getInstance()?.application?.let { application ->
                val eventLog = EventLog(eventsLogsJson.toString())
                val logDatabase = LogDatabase.getInstance(application)
                logDatabase.logDao().insert(eventLog)
                Log.i("MRI", "MRI UxEvents  Log saved")
            }
    }

    fun createEventJson(eventName: String, dataPoints: Bundle) : JSONObject {
         return buildEventJson(eventName, dataPoints)
    }

    fun processEventsLogs(eventName: String, dataPoints: Bundle) {
        // Comparing with true treats a null flag as logging disabled.
        if (ConfigProvider.INSTANCE.logConfig.isLoggingEnable == true) {
            initSyncLogger()
            GlobalScope.launch {
                runBlocking {
                    parseEventsLogs(eventName, dataPoints)
                }
            }
        }
    }
}
