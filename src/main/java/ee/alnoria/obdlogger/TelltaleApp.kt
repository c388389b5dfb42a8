/*
 * Application subclass that sets up the process-wide stores once per process, before any activity
 * runs.
 */
package ee.alnoria.obdlogger

import android.app.Application
import ee.alnoria.obdlogger.diag.CrashStore
import ee.alnoria.obdlogger.nostr.NostrAccount
import ee.alnoria.obdlogger.nostr.RelayStore
import ee.alnoria.obdlogger.settings.SettingsStore
import ee.alnoria.obdlogger.vehicle.VehicleStore

/** Initializes process-wide singletons (settings store) before any UI reads them. */
class TelltaleApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Installed first so that a crash in any of the following initializers is captured.
        CrashStore.install(this)
        // Must complete before MainActivity reads SettingsStore.current.
        SettingsStore.init(this)
        VehicleStore.init(this)
        RelayStore.init(this)
        // Wrapped in runCatching, so a failure while initializing the account is swallowed and the
        // app still starts.
        runCatching { NostrAccount.init(this) }
    }
}
