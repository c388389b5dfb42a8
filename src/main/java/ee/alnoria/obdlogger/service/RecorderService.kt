/*
 * The foreground service that keeps the process alive while the recorder works. The companion's
 * start, stop, readFaults and clearFaults send it an intent whose action names the Recorder call
 * to make. While it runs it keeps an ongoing notification describing the recorder's status, posts
 * each fired alert as a notification of its own, and stops itself once the recorder is neither
 * active nor busy with a fault action.
 */
package ee.alnoria.obdlogger.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import ee.alnoria.obdlogger.MainActivity
import ee.alnoria.obdlogger.R
import ee.alnoria.obdlogger.drive.describe
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/** Runs [Recorder] in the foreground. */
class RecorderService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var watching: Job? = null
    private val notifications get() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        notifications.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.channel_name), NotificationManager.IMPORTANCE_DEFAULT),
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForegroundService requires this within seconds, whatever the action.
        startForeground(ONGOING_ID, ongoing(titleOf(Recorder.state.value), Recorder.state.value.message))
        val address = intent?.getStringExtra(EXTRA_ADDRESS)
        when (intent?.action) {
            ACTION_START -> address?.let { Recorder.start(this, it) }
            ACTION_STOP -> Recorder.stop()
            ACTION_READ_FAULTS -> address?.let { Recorder.readFaults(this, it) }
            ACTION_CLEAR_FAULTS -> address?.let { Recorder.clearFaults(this, it) }
        }
        // Watching starts after the Recorder call, which has already marked itself active or busy.
        if (watching == null) watching = scope.launch { watch() }
        return START_NOT_STICKY
    }

    private suspend fun watch() {
        scope.launch {
            var next = ALERT_ID
            Recorder.alerts.collect { event ->
                notifications.notify(next++, notification(event.describe(), "").setAutoCancel(true).build())
            }
        }
        // Only what the notification shows counts as a change, so each poll round does not repost it.
        Recorder.state.distinctUntilChanged { a, b ->
            titleOf(a) == titleOf(b) && a.message == b.message && a.isActive == b.isActive && a.busy == b.busy
        }.collect { st ->
            if (!st.isActive && st.busy == null) {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            } else {
                notifications.notify(ONGOING_ID, ongoing(titleOf(st), st.message))
            }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun titleOf(st: RecorderState): String = st.busy ?: when (st.status) {
        Status.CONNECTING -> "Connecting to ${st.adapterName.ifBlank { "the adapter" }}"
        Status.RECORDING -> "Recording ${st.logFileName}".trim()
        Status.WAITING -> "Waiting for the car"
        Status.SCANNING -> "Talking to the car"
        Status.IDLE, Status.ERROR -> "Telltale"
    }

    private fun ongoing(title: String, text: String): Notification =
        notification(title, text).setOngoing(true).setSilent(true).build()

    private fun notification(title: String, text: String): NotificationCompat.Builder =
        NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(
                PendingIntent.getActivity(
                    this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
                ),
            )

    companion object {
        private const val CHANNEL = "recorder"
        private const val ONGOING_ID = 1
        /** Alerts number upwards from here, so each stays until dismissed. */
        private const val ALERT_ID = 100
        private const val EXTRA_ADDRESS = "address"
        private const val ACTION_START = "ee.alnoria.obdlogger.action.START"
        private const val ACTION_STOP = "ee.alnoria.obdlogger.action.STOP"
        private const val ACTION_READ_FAULTS = "ee.alnoria.obdlogger.action.READ_FAULTS"
        private const val ACTION_CLEAR_FAULTS = "ee.alnoria.obdlogger.action.CLEAR_FAULTS"

        /** Starts recording through the adapter at [address]. */
        fun start(context: Context, address: String) = send(context, ACTION_START, address)

        /** Stops the recording. */
        fun stop(context: Context) = send(context, ACTION_STOP, null)

        /** Reads and saves the car's fault codes through the adapter at [address]. */
        fun readFaults(context: Context, address: String) = send(context, ACTION_READ_FAULTS, address)

        /** Saves, clears and re-reads the car's fault codes through the adapter at [address]. */
        fun clearFaults(context: Context, address: String) = send(context, ACTION_CLEAR_FAULTS, address)

        private fun send(context: Context, action: String, address: String?) =
            ContextCompat.startForegroundService(
                context,
                Intent(context, RecorderService::class.java).setAction(action).putExtra(EXTRA_ADDRESS, address),
            )
    }
}
