package sync

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import `in`.redbus.networkmodule.config.ConfigProvider
import `in`.redbus.networkmodule.fenlalio.network.periodic.LogPeriodicAlarmReceiver

/**
 * Arms the one-shot alarm that runs LogPeriodicAlarmReceiver, which uploads the stored logs and
 * events and arms the next one.
 */
object SyncManager {
    /** Set once the first capture has started the sync cycle. */
    @Volatile
    var isRunning = false

    /** True while an alarm is armed. */
    @Volatile
    var enabled = false

    fun start(context: Context) {
        if (enabled) return
        enabled = true
        val intent = Intent(context, LogPeriodicAlarmReceiver::class.java)
        val pendingIntent = PendingIntent.getBroadcast(
            context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val delay = ConfigProvider.INSTANCE.logConfig.logSyncDuration ?: 0L
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pendingIntent)
    }
}
