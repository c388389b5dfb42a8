/*
 * Starts a recording without a tap: when a Bluetooth device connects and it is the adapter the
 * driver armed, with auto start on, it opens MainActivity asking it to start recording.
 */
package ee.alnoria.obdlogger.service

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.IntentCompat
import ee.alnoria.obdlogger.MainActivity
import ee.alnoria.obdlogger.settings.SettingsStore

/** Receives `ACL_CONNECTED` (declared in the manifest). */
class AutoStartReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != BluetoothDevice.ACTION_ACL_CONNECTED) return
        val settings = SettingsStore.current
        if (!settings.autoStartEnabled) return
        val device = IntentCompat.getParcelableExtra(intent, BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        if (device == null || device.address != settings.armedAdapter) return
        context.startActivity(
            Intent(context, MainActivity::class.java)
                .putExtra(MainActivity.EXTRA_START_RECORDING, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
