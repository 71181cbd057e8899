package `in`.redbus.unreserved

import android.os.Bundle
import app.analytics.AnalyticsProvider

class GAEvents {
    companion object {
        /** Logs one "banner" event carrying the action and the label. */
        fun sendEventForBanner(action: String, label: String) {
            val data = Bundle()
            data.putString("action", action)
            data.putString("label", label)
            AnalyticsProvider.Companion.tracker.logEvent("banner", data)
        }
    }
}
