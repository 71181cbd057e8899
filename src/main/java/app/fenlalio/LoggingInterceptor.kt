/*
 * An OkHttp interceptor that reads each response body into a string once, uses that string to
 * decide on starting SyncManager and to queue a log job, and then returns a copy of the response.
 * The copy gets a new body built from the string, because reading the original body uses it up.
 */
package app.fenlalio

import android.util.Log
import `in`.redbus.networkmodule.NetworkManagerImpl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import sync.SyncManager

class LoggingInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        var responseBody = response.body
        // string() consumes the body, so it is buffered whole in memory here.
        val rawResponseBody = responseBody?.string()
        val responseMedia = responseBody?.contentType()

        syncLogs(request, response, rawResponseBody)
        LogDataProcessor.launchLogJob(request, response, rawResponseBody)

        return response.newBuilder()
            .body(ResponseBody.create(responseMedia, rawResponseBody ?: ""))
            .build()
    }

    private fun syncLogs(request: Request?, response: Response?, rawResponseBody: String?) {
        if (LogFilter.shouldSync(request, response, rawResponseBody)) {
            // The check and the set happen under one lock, so concurrent calls start SyncManager
            // at most once while isRunning stays true.
            synchronized(SyncManager) {
                if (!SyncManager.isRunning) {
                    Log.i("MRI", "MRI LoggingInterceptor intercept Sync Start")
                    SyncManager.isRunning = true
                    NetworkManagerImpl.getInstance().application?.let {
                        SyncManager.start(it)
                    }
                }
            }
        }
    }

}
