/*
 * When the armed adapter connects with auto start on, AutoStartReceiver opens MainActivity
 * asking it to record, and the recording starts without a tap; any other device, or auto start
 * off, starts nothing.
 */
package ee.alnoria.obdlogger

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Looper
import ee.alnoria.obdlogger.service.Recorder
import ee.alnoria.obdlogger.settings.AppSettings
import ee.alnoria.obdlogger.settings.SettingsStore
import ee.alnoria.obdlogger.stubs.ElmCarSimulator
import ee.alnoria.obdlogger.stubs.ObdAdapterStandIn
import ee.alnoria.obdlogger.vehicle.VehicleStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class AutoStartTest {
    private var car: ElmCarSimulator? = null
    private var opened: ActivityController<MainActivity>? = null

    @After
    fun stop() {
        opened?.destroy()
        Fixture.stopAll(car)
        SettingsStore.update { AppSettings() }
        VehicleStore.profiles.value.forEach(VehicleStore::delete)
    }

    /** The system's broadcast that [device] has connected; returns the activity it opened, if any. */
    private fun connect(device: BluetoothDevice): Intent? {
        Fixture.app.sendBroadcast(
            Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device),
        )
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(Fixture.app).nextStartedActivity
    }

    @Test
    fun armedAdapterConnectingStartsARecording() {
        car = Fixture.adapter()
        Fixture.restartStores()
        val bt = Fixture.app.getSystemService(BluetoothManager::class.java)!!.adapter
        val adapter = bt.getRemoteDevice(ObdAdapterStandIn.ADDRESS)
        SettingsStore.update { it.copy(autoStartEnabled = true, armedAdapter = ObdAdapterStandIn.ADDRESS) }
        assertNull(connect(bt.getRemoteDevice("00:1B:66:0A:11:22")))
        SettingsStore.update { it.copy(autoStartEnabled = false) }
        assertNull(connect(adapter))
        SettingsStore.update { it.copy(autoStartEnabled = true) }

        val opened = connect(adapter)!!
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        assertTrue(opened.getBooleanExtra(MainActivity.EXTRA_START_RECORDING, false))
        // Created only: onCreate is where the extra is acted on, and a shown activity's Compose
        // window would outlive this test and keep later Compose tests from idling.
        this.opened = Robolectric.buildActivity(MainActivity::class.java, opened).create()
        Fixture.waitFor("recording") { Fixture.recording }
        assertEquals(ObdAdapterStandIn.ADDRESS, Recorder.state.value.adapterAddress)
    }
}
