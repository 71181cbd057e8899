/*
 * Turns an OkHttp request and response into a JSON log record, stores it in the local log database
 * and may then start a log sync. launchLogJob is the entry point: unless LogFilter excludes the
 * request, it starts a background coroutine that runs parseNetworkLog and then processErrorLog.
 * getLogJson first builds a full record with headers and bodies; if that measures 2 MB or more, it
 * rebuilds the record without them, and drops it if it is still too large. Session id, event
 * source, log level and extra fields are read from ConfigProvider's log config each time a record
 * is built.
 */
package app.fenlalio

import android.util.Log
import `in`.redbus.networkmodule.NetworkManagerImpl
import `in`.redbus.networkmodule.config.ConfigProvider
import `in`.redbus.networkmodule.config.LogConfig
import `in`.redbus.tintin.loginspector.storage.LogDatabase
import app.privanor.LogsNetworkUtil
import entity.LogEntry
import java.io.IOException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer
import org.json.JSONObject

object LogDataProcessor {

    /**
     * Reads the whole body into memory as UTF-8. A null body gives an empty string, and an
     * IOException gives a fixed placeholder text instead of being thrown.
     */
    private fun bodyToString(body: RequestBody?): String {
        return try {
            val buffer = Buffer()
            if (body == null) return ""
            body.writeTo(buffer)
            buffer.readUtf8()
        } catch (e: IOException) {
            "did not work"
        }
    }

    /**
     * Matched case-insensitively, so "cookie" is masked too; the values of these headers never
     * reach the logged request headers.
     */
    private val redactedHeaderNames = listOf("Authorization", "Proxy-Authorization", "Cookie", "Set-Cookie")

    private fun isRedactedHeader(name: String): Boolean =
        redactedHeaderNames.any { it.equals(name, ignoreCase = true) }

    /**
     * Each distinct header name becomes one key, and request.header returns only the last value of
     * a repeated header. A null request gives an empty object.
     */
    private fun headersToJson(request: Request?): JSONObject =
        JSONObject().apply {
            request?.headers?.names()?.forEach { name ->
                put(name, if (isRedactedHeader(name)) "██" else request.header(name))
            }
        }

    private fun buildLogJson(
        request: Request?,
        response: Response?,
        responseBody: String?,
        isLogPayloadExceed: Boolean = false
    ): JSONObject {
        val json = JSONObject()
        val jsonPayload = JSONObject()
        json.put("MriSessionId", ConfigProvider.INSTANCE.logConfig.getMriSessionId())
        json.put("EventSource", ConfigProvider.INSTANCE.logConfig.getEventSource())
        // Extended ConfigProvider logs
        val dynamicLogConfig = ConfigProvider.INSTANCE.logConfig.getDynamicLogConfigs()
        // Dynamic entries are written after the fixed keys, so a dynamic key with the same name
        // replaces MriSessionId or EventSource, while a later Request or Response entry replaces a
        // dynamic key of that name.
        dynamicLogConfig.forEach { (k, v) ->
            json.put(k, v)
        }
        json.put("Request", buildRequestJson(request, response, responseBody, isLogPayloadExceed))
        // Error responses (as LogFilter defines them) get a Response section only at LOG_LEVEL_2,
        // and all other responses always get one. The unbraced else covers just the next
        // statement.
        if (LogFilter.isErrorResponse(response)) {
            if (ConfigProvider.INSTANCE.logConfig.getLogLevel() == LogConfig.LOG_LEVEL_2) {
                json.put("Response", buildResponseJson(request, response, responseBody, isLogPayloadExceed))
            }
        } else
        json.put("Response", buildResponseJson(request, response, responseBody, isLogPayloadExceed))
        jsonPayload.put("Payload", json)
        return jsonPayload
    }

    private fun buildRequestJson(
        request: Request?,
        response: Response?,
        responseBody: String?,
        isLogPayloadExceed: Boolean
    ): JSONObject =
        JSONObject().apply {
            // An exception stops filling partway through: keys already put stay in place, and the
            // partly filled object is still returned.
            try {
                val requestSentAt = response?.sentRequestAtMillis
                // With no response, responseTime falls back to the current clock, but the interval
                // uses 0 for both timestamps, giving 0. Sent at 1000 and received at 1250 gives
                // 250.
                val responseReceivedAt = response?.receivedResponseAtMillis ?: System.currentTimeMillis()
                val responseSize = getResponseBodySize(response, responseBody)
                val interval = (response?.receivedResponseAtMillis ?: 0L) - (response?.sentRequestAtMillis ?: 0L)
                val requestSize = request?.body?.contentLength() ?: -1L
                val requestBody = bodyToString(request?.body)
                // A null request gives the text "null" here. Null values such as a missing method
                // are passed to put, and org.json then leaves that key out.
                put("url", request?.url.toString())
                put("requestMethod", request?.method)
                if (!isLogPayloadExceed) {
                    put("requestHeader", headersToJson(request))
                    put("requestBody", requestBody)
                }
                put("isSecure", request?.isHttps)
                put("requestSize", requestSize)
                put("statusCode", response?.code)
                put("requestTime", requestSentAt)
                put("responseTime", responseReceivedAt)
                put("responseInMillis", interval)
                put("responseSize", responseSize)

            } catch (e: Exception) {
                Log.i("MRI", "MRI getRequestJson Exception occured " + e.localizedMessage)
            }
        }.also {
            Log.i("MRI", "MRI getRequestJson json $it")
        }

    private fun buildResponseJson(
        request: Request?,
        response: Response?,
        responseBody: String?,
        isLogPayloadExceed: Boolean
    ): JSONObject =
        JSONObject().apply {
            // Handshake values exist only when there is a network response over TLS, so they are
            // null for cached or plaintext responses and the keys are omitted.
            try {
                val protocolVersion = response?.networkResponse?.handshake?.tlsVersion?.toString()
                val cipherSuite = response?.networkResponse?.handshake?.cipherSuite?.toString()
                if (!isLogPayloadExceed) {
                    put("responseBody", responseBody)
                }
                put("protocol", response?.protocol.toString())
                put("responseMessage", response?.message)
                put("isSuccess", response?.isSuccessful)
                put("tlsVersion", protocolVersion)
                put("ciplerSuite", cipherSuite)

            } catch (e: Exception) {

            }
        }

    /**
     * Adds the body's UTF-8 byte count to the character length of the headers' text form; a
     * missing part counts as 0, and a failure gives -1.
     */
    private fun getResponseBodySize(response: Response?, responseBody: String?): Long {
        val size = try {
            val source = responseBody?.toByteArray()?.size?.toLong() ?: 0L
            val header = response?.headers?.toString()?.length?.toLong() ?: 0L
            source + header
        } catch (e: Exception) {
            e.printStackTrace()
            -1L
        }
        return size
    }

    /**
     * Both divisions truncate, so 2,097,151 bytes gives 2047 KB and then 1 MB, while 2,097,152
     * bytes gives 2. The limit check "< 2" therefore passes only below 2,097,152 bytes.
     */
    fun getSizeInMb(json: JSONObject) : Int {
        val byteSize =  json.toString().toByteArray().size
        val kiloByte = byteSize / 1024
        val megaByte =  kiloByte / 1024
        return megaByte
    }


    /**
     * Built with isLogPayloadExceed set, so headers and both bodies are left out. Returns null
     * when even this record is too large.
     */
    fun buildSmallLogJson(request: Request?, response: Response?, responseBody: String?) : JSONObject? {
        val json = buildLogJson(request, response, responseBody, true)
        return if (json.isLogSizeOk()) {
            json
        } else {
            null
        }
    }

    fun JSONObject.isLogSizeOk(): Boolean {
        return  isBelowSizeLimit()
    }

    fun JSONObject.isBelowSizeLimit() : Boolean {
        return getSizeInMb(this) < 2
    }

    fun getLogJson(request: Request?, response: Response?, responseBody: String?) : JSONObject? {
        val json = buildLogJson(request, response, responseBody)
        return if (json.isLogSizeOk()) {
            json
        } else {
            buildSmallLogJson(request, response, responseBody)
        }
    }

    suspend fun parseNetworkLog(request: Request?, response: Response?, responseBody: String?) {
        val json = getLogJson(request, response, responseBody)
        val application = NetworkManagerImpl.getInstance()?.application
        val logData = json?.toString()
        // The record is discarded when no application is available or no JSON fits the limit.
        if (application != null && logData != null) {
            val log = LogEntry(logData)
            LogDatabase.getInstance(application).logDao().insert(log)
            Log.i("MRI", "MRI LogDataProcessor parseNetworkLog Log saved")
        }
    }

    fun processLogs(request: Request?) {
        launchLogJob(request, null, null)
    }

    /**
     * syncLogs runs only when LogFilter.isErrorResponse returns false.
     */
    suspend fun processErrorLog(response: Response?) {
        if (!LogFilter.isErrorResponse(response)){
            Log.i("MRI", "MRI LoggingInterceptor processErrorLog")
            LogsNetworkUtil().syncLogs()
        }
    }

    /**
     * Returns to the caller at once. Inside the coroutine, runBlocking makes the database insert
     * finish before processErrorLog starts.
     */
    fun launchLogJob(request: Request?, response: Response?, responseBody: String?) {
        if (!LogFilter.isExcluded(request)) {
            GlobalScope.launch {
                runBlocking {
                    parseNetworkLog(request, response, responseBody)
                }
                processErrorLog(response)
            }
        }
    }

}
