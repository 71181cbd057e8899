/*
 * Holds the network client's settings in one mutable data class. Every field is nullable and
 * defaults to a value from NetworkConfigConstants, so callers can override single fields by name
 * and keep the rest.
 */
package `in`.redbus.networkmodule.config

import java.util.concurrent.TimeUnit

data class DefaultConfig(
    var requestTimeOut: Int? = NetworkConfigConstants.CONNECT_TIMEOUT_IN_SEC,
    var readTimeOut: Int? = NetworkConfigConstants.READ_TIMEOUT_INS_SEC,
    var writeTimeOut: Int? = NetworkConfigConstants.WRITE_TIMEOUT_INS_SEC,
    var retryCount: Int? = NetworkConfigConstants.RETRY_COUNT,
    var retryStepSize: Double? = NetworkConfigConstants.RETRY_STEP_SIZE,
    var retryTimeUnit: TimeUnit? = NetworkConfigConstants.INSTANCE.getRETRY_TIME_UNIT(),
    var maxRetryAvailable: Int? = NetworkConfigConstants.MAX_RETRY_AVAILABLE,
    var uniqueClientTag: String? = NetworkConfigConstants.CLIENT_60CT_30RT_30WT,
    var baseUrl: String? = NetworkConfigConstants.BASE_URL_CAPI,
    var isDebug: Boolean? = NetworkConfigConstants.ISDEBUG
) {

}
