package app.fenlalio

import `in`.redbus.networkmodule.config.ConfigProvider
import okhttp3.Request
import okhttp3.Response

/**
 * Which exchanges are captured, and which count as errors.
 */
object LogFilter {

    /** The log uploads carry this header and are never captured themselves. */
    private const val LOG_API_HEADER = "logApi"

    fun isExcluded(request: Request?): Boolean =
        request == null ||
            ConfigProvider.INSTANCE.logConfig.isLoggingEnable != true ||
            request.header(LOG_API_HEADER) != null

    fun isErrorResponse(response: Response?): Boolean = response == null || !response.isSuccessful

    fun shouldSync(request: Request?, response: Response?, responseBody: String?): Boolean = !isExcluded(request)
}
