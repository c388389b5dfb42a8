/*
 * Start on the Live tab records the simulated car through RecorderService into a
 * drive log that LogAnalysis reads back, a silent car leaves the recorder waiting with the reason,
 * and the dashboard shows the adapter's values in the chosen units, the details card and alerts.
 */
package ee.alnoria.obdlogger

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import ee.alnoria.obdlogger.analysis.LogAnalysis
import ee.alnoria.obdlogger.drive.TripComputer
import ee.alnoria.obdlogger.log.LogFiles
import ee.alnoria.obdlogger.obd.Signals
import ee.alnoria.obdlogger.service.Recorder
import ee.alnoria.obdlogger.service.Status
import ee.alnoria.obdlogger.settings.AlertRule
import ee.alnoria.obdlogger.settings.AppSettings
import ee.alnoria.obdlogger.settings.SettingsStore
import ee.alnoria.obdlogger.stubs.ElmCarSimulator
import ee.alnoria.obdlogger.units.Quantity
import ee.alnoria.obdlogger.units.UnitSystem
import ee.alnoria.obdlogger.units.Units
import ee.alnoria.obdlogger.vehicle.VehicleStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A phone-sized screen, so a tap on a card is not taken by the tab bar over it.
@Config(qualifiers = "w360dp-h780dp")
@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    private val car = ElmCarSimulator(engineOffMs = 4000, idleMs = 60_000)

    /** The adapter is paired and chosen, with fresh settings, before the app starts. */
    @get:Rule(order = 0)
    val paired = object : ExternalResource() {
        override fun before() {
            Fixture.adapter(car)
            Fixture.restartStores()
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun stop() {
        Fixture.stopAll(car)
        SettingsStore.update { AppSettings() }
        VehicleStore.profiles.value.forEach(VehicleStore::delete)
    }

    private val state get() = Recorder.state.value

    private fun tap(text: String) {
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performClick()
    }

    /** Waits, pumping the services, until [text] is on the Live tab. */
    private fun see(text: String, substring: Boolean = false) = Fixture.waitFor(text) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun startRecordsADriveLogAndStopSaysWhy() {
        tap("Start")
        Fixture.runServices()
        compose.onNodeWithText("Connecting").assertExists()
        see("Recording")
        Fixture.waitFor("the engine off") { state.values[Signals.RPM.key] == 0.0 }
        val rows = state.rows
        Fixture.waitFor("the engine start") { state.crankEvents == 1 && (state.values[Signals.RPM.key] ?: 0.0) > TripComputer.ENGINE_RUNNING_RPM }
        assertTrue(state.rows > rows)
        tap("Stop")
        Fixture.waitFor("idle") { state.status == Status.IDLE }

        val log = LogFiles.dir(Fixture.app).listFiles()!!.single()
        assertTrue(log.name, log.name.matches(Regex("drive-\\d{8}-\\d{6}\\.csv")))
        assertEquals("# ended: Stopped by the user.", log.readLines().last())
        val drive = LogAnalysis.analyse(log)!!
        assertEquals(car.vin, drive.vin)
        assertEquals(state.rows, drive.rows)
        val crank = drive.cranks.single()
        assertTrue("$crank", crank.voltsMin < 11.0 && crank.voltsBefore!! > 12.0)

        // With the ignition off the car is silent, and the recorder waits saying why.
        car.ignitionOn = false
        tap("Start")
        see("Waiting")
        see("The adapter tried every protocol and the car never answered.", substring = true)
        tap("Stop")
        Fixture.waitFor("idle") { state.status == Status.IDLE }
    }

    @Test
    fun dashboardShowsTheAdapterInChosenUnitsWithDetailsAndAlerts() {
        val imperial = Units.forSystem(UnitSystem.IMPERIAL)
        SettingsStore.update {
            it.copy(
                heroKey = Signals.COOLANT.key,
                units = imperial,
                alerts = listOf(AlertRule(Signals.ADAPTER_VOLTS.key, max = 5.0)),
            )
        }
        tap("Start")
        see("Coolant temp  °F")
        // The hero gauge and the secondary reading both show the coolant the car reports, in °F.
        Fixture.waitFor("coolant in °F") {
            val c = state.values[Signals.COOLANT.key]
            c != null && compose.onAllNodesWithText(imperial.format(Quantity.TEMPERATURE, c, 0))
                .fetchSemanticsNodes().isNotEmpty() &&
                compose.onAllNodesWithText(imperial.value(Quantity.TEMPERATURE, c, 0))
                    .fetchSemanticsNodes().isNotEmpty()
        }
        compose.onAllNodesWithText("0 mph")[0].assertExists()
        compose.onNodeWithText("°C", substring = true).assertDoesNotExist()

        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Reads per second"))
        tap("RECORDING DETAILS")
        assertFalse(SettingsStore.current.recordingDetailsExpanded)
        compose.onNodeWithText("Reads per second").assertDoesNotExist()
        tap("RECORDING DETAILS")
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Reads per second"))

        Fixture.waitFor("the alert") { state.activeAlerts.isNotEmpty() }
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Adapter voltage is above 5 V", substring = true))
        tap("Dismiss")
        compose.onNodeWithText("Adapter voltage is above 5 V", substring = true).assertDoesNotExist()
        assertTrue(state.activeAlerts.isEmpty())
    }
}
