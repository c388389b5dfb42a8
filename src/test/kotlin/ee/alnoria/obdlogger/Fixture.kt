/*
 * Shared set-up for the tests that run the app as a user does: the key-store stand-in, the paired
 * adapter with its simulated car, and the recorder service, which Robolectric does not run by
 * itself after startForegroundService.
 */
package ee.alnoria.obdlogger

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import ee.alnoria.obdlogger.nostr.NostrAccount
import ee.alnoria.obdlogger.service.Recorder
import ee.alnoria.obdlogger.service.RecorderService
import ee.alnoria.obdlogger.service.Status
import ee.alnoria.obdlogger.settings.SettingsStore
import ee.alnoria.obdlogger.stubs.ElmCarSimulator
import ee.alnoria.obdlogger.stubs.FakeAndroidKeyStore
import ee.alnoria.obdlogger.stubs.ObdAdapterStandIn
import ee.alnoria.obdlogger.vehicle.VehicleStore
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object Fixture {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    private var service: ServiceController<RecorderService>? = null

    /** Installs the key store and opens the account store that TelltaleApp could not open. */
    fun keyStore() {
        FakeAndroidKeyStore.install()
        NostrAccount.init(app)
    }

    /**
     * Pairs the stand-in adapter, with [car] behind it, and chooses it as the app would; the user
     * has also allowed notifications at the permission prompt.
     */
    fun adapter(car: ElmCarSimulator = ElmCarSimulator()): ElmCarSimulator {
        service = null
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        return ObdAdapterStandIn.install(app, car).also {
            app.getSharedPreferences("obdlogger", 0).edit()
                .putString("adapter_address", ObdAdapterStandIn.ADDRESS).apply()
        }
    }

    /** Hands every intent the app sent to RecorderService to one running service, as Android does. */
    fun runServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val running = service
            if (running == null) {
                service = Robolectric.buildService(RecorderService::class.java, intent).create().startCommand(0, 1)
            } else {
                running.withIntent(intent).startCommand(0, 2)
            }
        }
    }

    /** Pumps the main looper and the services until [done] holds; fails after [ms]. */
    fun waitFor(what: String, ms: Long = 30_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what: ${Recorder.state.value}" }
            runServices()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /** Stops a recording and the car, so the next test starts idle. */
    fun stopAll(car: ElmCarSimulator?) {
        Recorder.stop()
        waitFor("idle") { !Recorder.state.value.isActive && Recorder.state.value.busy == null }
        car?.stop()
        service = null
    }

    /**
     * Reloads SettingsStore and VehicleStore from this test's files, as a new process would: the
     * objects outlive the app Robolectric makes per test, and their init reads only the first time.
     */
    fun restartStores() {
        for (store in listOf(SettingsStore, VehicleStore)) {
            store.javaClass.getDeclaredField("prefs").apply { isAccessible = true }.set(null, null)
        }
        SettingsStore.init(app)
        VehicleStore.init(app)
    }

    /**
     * Forgets FileProvider's cached roots before a share: the cache outlives the test whose files
     * folder it names, and every test gets a fresh folder in the same JVM.
     */
    fun freshFileProvider() {
        val cache = androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
        (cache.apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /** True while a recording is under way. */
    val recording get() = Recorder.state.value.status == Status.RECORDING
}
