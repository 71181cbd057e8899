package `in`.redbus.networkmodule.config

import java.util.concurrent.TimeUnit

/**
 * The default uniqueClientTag spells out the default 60/30/30 timeouts, so changing those leaves
 * it stale.
 */
data class DefaultConfig(
    var requestTimeOut: Int? = 60,
    var readTimeOut: Int? = 30,
    var writeTimeOut: Int? = 30,
    var retryCount: Int? = 0,
    var retryStepSize: Double? = 2.0,
    var retryTimeUnit: TimeUnit? = NetworkConfigConstants.INSTANCE.getRETRY_TIME_UNIT(),
    var maxRetryAvailable: Int? = 3,
    var uniqueClientTag: String? = "networkClient_60CT_30RT_30WT",
    var baseUrl: String? = "",
    var isDebug: Boolean? = false
) {

}
