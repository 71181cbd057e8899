/*
 * Uploads locally stored UX event logs to the log endpoint from the shared log configuration, in
 * one batch. syncEvents drives the path: it needs the network manager singleton and its
 * application, reads all stored events, removes them from the database, then has
 * getLogRequestBuilder turn them into a POST request. That builder calls toJsonEvents to parse
 * each stored event string into a JSON object, and fills headers and body from ConfigProvider's
 * log configuration. LogResponseCallback receives the response and only logs that the request
 * finished.
 */
package app.fenlalio

import android.database.sqlite.SQLiteBlobTooBigException
import android.util.Log
import app.events.EventLog
import com.google.gson.Gson
import com.google.gson.JsonObject
import `in`.redbus.networkmodule.HttpMethod
import `in`.redbus.networkmodule.NetworkClientProperties
import `in`.redbus.networkmodule.NetworkManagerImpl
import `in`.redbus.networkmodule.NetworkResponse
import `in`.redbus.networkmodule.RequestFactory
import `in`.redbus.networkmodule.RequestPojo
import `in`.redbus.networkmodule.ResponseDelivery
import `in`.redbus.networkmodule.config.ConfigProvider
import `in`.redbus.tintin.loginspector.storage.LogDatabase

class EventsUtil {

    /**
     * Parses each event string with a new Gson instance and keeps the list order; a null or empty
     * list gives an empty result.
     */
    suspend fun toJsonEvents(logs: MutableList<EventLog>?): ArrayList<JsonObject> {
        val jsonLogsList: ArrayList<JsonObject> = ArrayList()
        logs?.forEach { log ->
            val jsonLog = Gson().fromJson(log.event, JsonObject::class.java)
            jsonLogsList.add(jsonLog)
        }
        return jsonLogsList
    }

    /**
     * The body is a one-element array holding a single map, so three stored events e1, e2, e3
     * become [{Type, MriId, Country, Curr, Lang, Payload: [e1, e2, e3]}]. Session and app details
     * go in the headers.
     */
    private suspend fun getLogRequestBuilder(logs: MutableList<EventLog>): RequestPojo<Any>? {

        val jsonEventsMapList = toJsonEvents(logs)

        val headers = HashMap<String, Any?>()
        headers["logApi"] = true

        headers["Ga-clientid"] = ConfigProvider.INSTANCE.logConfig.gaClientId
        headers["Ga-sessionId"] = ConfigProvider.INSTANCE.logConfig.gaSessionId
        headers["MriSessionId"] = ConfigProvider.INSTANCE.logConfig.mriSessionId
        headers["EventSource"] = ConfigProvider.INSTANCE.logConfig.eventSource
        headers["appversion"] = ConfigProvider.INSTANCE.logConfig.appversion
        headers["AppVersionCode"] = ConfigProvider.INSTANCE.logConfig.appVersionCode
        headers["OSVersion"] = ConfigProvider.INSTANCE.logConfig.osVersion
        headers["Country"] = ConfigProvider.INSTANCE.logConfig.country
        headers["SelectedCurrency"] = ConfigProvider.INSTANCE.logConfig.selectedCurrency
        headers["Language"] = ConfigProvider.INSTANCE.logConfig.language

        val currentBusLogs = HashMap<String, Any?>()
        currentBusLogs["Type"] = "UX Events"
        currentBusLogs["MriId"] = ConfigProvider.INSTANCE.logConfig.mriSessionId
        currentBusLogs["Country"] = ConfigProvider.INSTANCE.logConfig.country
        currentBusLogs["Curr"] = ConfigProvider.INSTANCE.logConfig.selectedCurrency
        currentBusLogs["Lang"] = ConfigProvider.INSTANCE.logConfig.language
        currentBusLogs["Payload"] = jsonEventsMapList

        val requestJsonBodyList = ArrayList<Any?>()
        requestJsonBodyList.add(currentBusLogs)

        val networkClientProperties = NetworkClientProperties("MRI-REQUEST", null)

        val builder = RequestPojo.Builder<Any>(HttpMethod.POST, ConfigProvider.INSTANCE.logConfig.logEndPoint)
            .responseType(Any::class.java)
            .requestJsonBody(requestJsonBodyList)
            .headers(headers)
            .networkClientProperty(networkClientProperties)

        return builder.build()
    }

    /**
     * One shared callback for every sync. It ignores the response's contents, so success and
     * failure are handled alike.
     */
    object LogResponseCallback : ResponseDelivery<Any> {
        override fun deliver(response: NetworkResponse<Any>) {
            Log.i("MRI", "MRI Events request completed")
        }
    }

    suspend fun syncEvents() {

        // If the network manager or its application is missing, the method returns at once and
        // leaves the stored events in place.
        val networkManager = NetworkManagerImpl.getInstance() ?: return
        val application = networkManager.application ?: return

        try {
            val logList = LogDatabase.getInstance(application).logDao().getEvents()
            Log.i("MRI ", "MRI Events syncLogs logs count : ${logList.size}")
            if (logList.isEmpty())
                return
            // The events read are deleted here, before the request is built or sent, so this batch
            // leaves the database whatever the upload's outcome. Events stored since the read stay.
            LogDatabase.getInstance(application).logDao().deleteEventsUpTo(logList.last().id)
            val logRequestBuilder = getLogRequestBuilder(logList)

            RequestFactory.createAndExecute(
                logRequestBuilder,
                LogResponseCallback
            )
        } catch (e : SQLiteBlobTooBigException) {
            // Stored events too large to read are discarded
            LogDatabase.getInstance(application).logDao().deleteEvents()
        }
    }
}
