/*
 * Uploads stored log entries: syncLogs reads every entry from the local log database, removes the
 * read entries from it, and posts them to the configured log endpoint. getLogRequestBuilder turns
 * the entries into a POST request, using toJsonObjects to parse each entry's stored JSON text and
 * the shared log config for headers and URL. The request goes out with a listener that only writes
 * a log line when it completes.
 */
package app.privanor

import android.database.sqlite.SQLiteBlobTooBigException
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import dao.LogDao
import entity.LogEntry
import `in`.redbus.networkmodule.HttpMethod
import `in`.redbus.networkmodule.NetworkClientProperties
import `in`.redbus.networkmodule.NetworkManagerImpl
import `in`.redbus.networkmodule.NetworkResponse
import `in`.redbus.networkmodule.RequestFactory
import `in`.redbus.networkmodule.RequestPojo
import `in`.redbus.networkmodule.ResponseDelivery
import `in`.redbus.networkmodule.config.ConfigProvider
import `in`.redbus.tintin.loginspector.storage.LogDatabase

class LogsNetworkUtil {

    /**
     * The response body and status are not read here; completion produces only this log line.
     */
    private object LogResponseListener : ResponseDelivery<Any> {
        override fun deliver(response: NetworkResponse<Any>) {
            Log.i("MRI", "MRI LogsNetworkUtil request completed")
        }
    }

    /**
     * Null input gives an empty list.
     */
    suspend fun toJsonObjects(logs: List<LogEntry>?): ArrayList<JsonObject> {
        val logJson = ArrayList<JsonObject>()
        if (logs == null) return logJson
        for (log in logs) {
            // A new Gson parses each entry's logJson as one JSON object, so the stored text must
            // be a JSON object; malformed text makes Gson throw, and syncLogs catches only
            // SQLiteBlobTooBigException.
            val asJson: JsonObject = Gson().fromJson(log.logJson, JsonObject::class.java)
            logJson.add(asJson)
        }
        return logJson
    }

    suspend fun getLogRequestBuilder(logs: List<LogEntry>?): RequestPojo<Any>? {
        val jsonObjects = toJsonObjects(logs)

        // Header values are read from the log config when the request is built, and may be null
        // since the map takes Any?.
        val headers = HashMap<String, Any?>()
        headers["logApi"] = true
        headers["Ga-clientid"] =  ConfigProvider.INSTANCE.logConfig.gaClientId
        headers["Ga-sessionId"] =  ConfigProvider.INSTANCE.logConfig.gaSessionId
        headers["MriSessionId"] =  ConfigProvider.INSTANCE.logConfig.mriSessionId
        headers["EventSource"] =  ConfigProvider.INSTANCE.logConfig.eventSource
        headers["appversion"] =  ConfigProvider.INSTANCE.logConfig.appversion
        headers["AppVersionCode"] =  ConfigProvider.INSTANCE.logConfig.appVersionCode
        headers["OSVersion"] =  ConfigProvider.INSTANCE.logConfig.osVersion
        headers["Country"] =  ConfigProvider.INSTANCE.logConfig.country
        headers["SelectedCurrency"] =  ConfigProvider.INSTANCE.logConfig.selectedCurrency
        headers["Language"] =  ConfigProvider.INSTANCE.logConfig.language

        val networkClientProperties = NetworkClientProperties("MRI-REQUEST", null)

        // The endpoint comes from the same log config; the parsed objects form the body in the
        // order the DAO returned the entries.
        return RequestPojo.Builder<Any>(HttpMethod.POST, ConfigProvider.INSTANCE.logConfig.logEndPoint)
            .responseType(Any::class.java)
            .requestJsonBody(jsonObjects)
            .headers(headers)
            .networkClientProperty(networkClientProperties)
            .build()

    }

    suspend fun syncLogs() {
        // Sync needs the application context from NetworkManager. If it has no application,
        // nothing is read or sent.
        val networkManager = NetworkManagerImpl.getInstance() ?: return

        val appContext = networkManager.getApplication() ?: return
        try {
            val appDatabase = LogDatabase.getInstance(appContext)
            val logDao: LogDao = appDatabase.logDao()
            val logs = logDao.getLogs()
            Log.i("MRI ", "MRI LogsNetworkUtil syncLogs logs count : " + logs.size)
            if (logs.isEmpty()) {
                return
            }

            // The entries read are deleted before the upload starts, so the list already read is the
            // only copy of them. Entries stored since the read stay.
            LogDatabase.getInstance(appContext).logDao().clearLogsUpTo(logs.last().id)
            val logRequestBuilder = getLogRequestBuilder(logs)
            RequestFactory.createAndExecute(logRequestBuilder, LogResponseListener)

        } catch (e: SQLiteBlobTooBigException) {
            LogDatabase.getInstance(appContext).logDao().clearLogs()
        }
    }

}
