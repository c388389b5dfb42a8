/*
 * Stand-in (host/test only) for pairing an ELM327 Bluetooth adapter with the phone: makes a
 * bonded classic device under Robolectric's Bluetooth shadows and puts an ElmCarSimulator behind
 * the RFCOMM socket the app will open. Robolectric 4.18 hands out one static socket for every
 * device and every createRfcommSocketToServiceRecord call, so the simulator takes it first.
 */
package ee.alnoria.obdlogger.stubs

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.ParcelUuid
import ee.alnoria.obdlogger.obd.ObdTransport
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/**
 * Installs a paired adapter with a simulated car behind it.
 */
object ObdAdapterStandIn {
    /** The stand-in adapter's address. */
    const val ADDRESS = "00:1D:A5:68:98:8B"

    /**
     * Grants the Bluetooth permissions, bonds a classic device [name] at [address] and starts
     * [car] on its socket. Stop the returned simulator when the run ends.
     */
    fun install(
        context: Context,
        car: ElmCarSimulator = ElmCarSimulator(),
        address: String = ADDRESS,
        name: String = "OBDII",
    ): ElmCarSimulator {
        val app = context.applicationContext as Application
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
        )
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        // getRemoteDevice caches one instance per address, and the recorder looks the adapter up
        // through it, so bond state and type go on that instance.
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).apply {
            setName(name)
            setBondState(BluetoothDevice.BOND_BONDED)
            setType(BluetoothDevice.DEVICE_TYPE_CLASSIC)
            setUuids(arrayOf(ParcelUuid(ObdTransport.SPP_UUID)))
        }
        shadowOf(adapter).setBondedDevices(adapter.bondedDevices.orEmpty() + device)
        // A closed shadow socket cannot connect again, so each new one replaces the static socket.
        car.start {
            ShadowBluetoothDevice.reset()
            device.createRfcommSocketToServiceRecord(ObdTransport.SPP_UUID)
        }
        return car
    }
}
