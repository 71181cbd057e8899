/*
 * Handles a broadcast by uploading logs and then events on a background coroutine, and by
 * restarting SyncManager with enabled set to false. onReceive returns without waiting for the
 * uploads.
 */
package `in`.redbus.networkmodule.fenlalio.network.periodic

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import app.fenlalio.EventsUtil
import app.privanor.LogsNetworkUtil
import sync.SyncManager
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class LogPeriodicAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        Log.i("LOG ", "LOG LogPeriodicAlarmReceiver onReceive")
        Log.i("MRI", "MRI LogPeriodicAlarmReceiver onReceive")

        syncLogs()

        // apply sets enabled before start runs, so start sees false.
        SyncManager.apply {
            enabled = false
            start(context)
        }
    }
    private fun syncLogs() {
        // GlobalScope is not tied to the receiver, so this work is not cancelled when onReceive
        // returns.
        GlobalScope.launch {
           LogsNetworkUtil().syncLogs()
            EventsUtil().syncEvents();
        }
    }
}
