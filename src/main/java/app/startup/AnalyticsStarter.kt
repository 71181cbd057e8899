/*
 * Initializes the TargetActClient with the tracker's context. It does nothing while EventDataStore
 * has no context and nothing once the client is initialized.
 */
package app.startup

import android.util.Log
import app.analytics.EventDataStore
import com.nordalia.targetact.client.TargetActClient
import support.GamoogaException

/**
 * Starts the analytics sources once the tracker has its context.
 */
class AnalyticsStarter {
    companion object {
        fun start() {
            val context = EventDataStore.INSTANCE.context ?: return
            val client = TargetActClient.getInstance()
            if (!client.isInitialized) {
                try {
                    client.initialize(context)
                } catch (e: GamoogaException) {
                    Log.e("AnalyticsStarter", "NORDALIA_COMPANY_ID is missing from the manifest", e)
                }
            }
        }
    }
}
