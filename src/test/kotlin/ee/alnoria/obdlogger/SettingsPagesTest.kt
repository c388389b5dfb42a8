/*
 * Each settings page opens from Account -> menu, a change made with its controls is kept
 * across a restart (stores reloaded from disk, activity recreated), and the app acts on it.
 */
package ee.alnoria.obdlogger

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.view.ViewGroup
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import ee.alnoria.obdlogger.service.AutoStartReceiver
import ee.alnoria.obdlogger.settings.AppSettings
import ee.alnoria.obdlogger.settings.GaugeStyle
import ee.alnoria.obdlogger.settings.SettingsStore
import ee.alnoria.obdlogger.units.PressureUnit
import ee.alnoria.obdlogger.units.UnitSystem
import ee.alnoria.obdlogger.units.Units
import ee.alnoria.obdlogger.vehicle.FuelType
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
import org.robolectric.Shadows.shadowOf
import kotlin.math.abs

/**
 * Every test goes through the pages as a user would and then calls restart(), so it checks both
 * what the page saves and what is read back.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsPagesTest {
    /** The stores start from this test's empty files, as on a fresh install. */
    @get:Rule(order = 0)
    val fresh = object : ExternalResource() {
        // Rule order 0 runs this before the compose rule starts the activity, so the activity sees
        // the fresh stores.
        override fun before() = Fixture.restartStores()
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun defaults() {
        // Settings and profiles are reset so that no test leaves its changes to the next.
        SettingsStore.update { AppSettings() }
        VehicleStore.profiles.value.forEach { VehicleStore.delete(it) }
    }

    /**
     * The page's lazy list, found by its scroll-to-index action.
     */
    private val list get() = compose.onNode(hasScrollToIndexAction())

    /** The node matching [m], scrolled into view on the page. */
    private fun node(m: SemanticsMatcher): SemanticsNodeInteraction {
        // Scrolling first is needed because a lazy list may not have composed an item that is off
        // screen.
        list.performScrollToNode(m)
        return compose.onNode(m)
    }

    /** Taps by the node's click action: a control scrolled to the list's edge may sit under the tab bar. */
    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

    private fun tap(text: String) = node(hasText(text)).tap()

    private fun type(label: String, text: String) = node(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    /** The control matching [m] on the same line as [text]. */
    private fun beside(text: String, m: SemanticsMatcher = isToggleable()): SemanticsNodeInteraction {
        // Picks the matching node whose vertical centre is nearest the label's; with no matching
        // node at all, minBy throws.
        val y = node(hasText(text)).fetchSemanticsNode().boundsInRoot.center.y
        val all = compose.onAllNodes(m).fetchSemanticsNodes()
        return compose.onAllNodes(m)[all.indices.minBy { abs(all[it].boundsInRoot.center.y - y) }]
    }

    private fun open(page: String) {
        // The first "Account" node is used, which the user reaches before the page row of the
        // menu.
        compose.onAllNodesWithText("Account")[0].performClick()
        tap(page)
    }

    /** A new process: the stores read back what they wrote, and the activity starts again. */
    private fun restart() {
        Fixture.restartStores()
        // Recreating the activity after the stores reload means the new screen is built from the
        // saved files only.
        compose.activityRule.scenario.recreate()
        // The checks after restart() then look for summary lines such as "Coolant temp - Digital"
        // on the screen that Back leads to.
        compose.onNodeWithContentDescription("Back").performClick()
    }

    @Test
    fun gaugePageKeepsSignalFaceAndRangeAndTheHeroShowsThem() {
        open("Gauge")
        tap("Coolant temp")
        tap("Digital")
        type("Maximum", "120")
        restart()
        val s = SettingsStore.current
        // Only a maximum was typed, so heroMin stays null while heroMax becomes 120.
        assertEquals(listOf("coolant_c", GaugeStyle.DIGITAL, null, 120.0), listOf(s.heroKey, s.heroStyle, s.heroMin, s.heroMax))
        node(hasText("Coolant temp - Digital")).assertExists()
        compose.onAllNodesWithText("Live")[0].performClick()
        // The Live tab shows the chosen hero signal's name in capitals.
        node(hasText("COOLANT TEMP")).assertExists()
    }

    @Test
    fun unitsPageKeepsAPresetWithOneUnitChangedAndTheTripUsesIt() {
        open("Units and display")
        tap("Imperial (US)")
        tap("bar")
        beside("Keep the screen on").tap()
        restart()
        // Choosing a preset and then changing one unit keeps the rest of the imperial units but
        // marks the system CUSTOM.
        val expected = Units.forSystem(UnitSystem.IMPERIAL).copy(system = UnitSystem.CUSTOM, pressure = PressureUnit.BAR)
        assertEquals(expected, SettingsStore.current.units)
        assertTrue(SettingsStore.current.keepScreenOn)
        node(hasText("Custom - mph, °F")).assertExists()
        compose.onAllNodesWithText("Live")[0].performClick()
        // The trip distance shows in miles, taken from the saved units.
        node(hasText("0 mi")).assertExists()
        val content = compose.activity.findViewById<ViewGroup>(android.R.id.content)!!
        // The keep-screen-on flag is checked on the inner view the activity's content holds, not
        // on the content frame itself.
        assertTrue((content.getChildAt(0) as ViewGroup).getChildAt(0).keepScreenOn)
    }

    @Test
    fun alertsPageKeepsASwitchAndABound() {
        open("Alerts")
        beside("Vehicle speed").tap()
        // The field is found by the value it already shows, and after restart the coolant alert's
        // maximum is 105.
        type("108", "105")
        restart()
        val alerts = SettingsStore.current.alerts
        assertEquals(105.0, alerts.first { it.signalKey == "coolant_c" }.max)
        assertTrue(alerts.first { it.signalKey == "speed_kmh" }.enabled)
        // The summary counts enabled alerts, the speed alert included now that it is switched on.
        node(hasText("5 of 7 on")).assertExists()
    }

    @Test
    fun vehiclePageAddsChoosesDeletesAndKeepsFields() {
        open("Vehicle")
        tap("Add a vehicle")
        // The semicolon is there on purpose, to test how the name is stored.
        type("Name", "Red Van;1")
        tap("Diesel")
        tap("Add a vehicle")
        // Choosing the new profile's radio button makes it current before the other profile is
        // deleted.
        beside("Red Van;1", SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton)).tap()
        // Deletes the other profile, so a single one is left after restart.
        node(hasContentDescription("Delete This vehicle")).tap()
        restart()
        val kept = VehicleStore.profiles.value.single()
        // The list is stored semicolon-joined, so a semicolon in the name comes back as a space.
        assertEquals(listOf("Red Van 1", FuelType.DIESEL), listOf(kept.name, kept.fuelType))
        assertEquals(kept, VehicleStore.current)
        node(hasText("Red Van 1")).assertExists()
    }

    @Test
    fun recordingPageKeepsAutoStartAndSleepAndTheReceiverObeys() {
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        // Arming the adapter is what lets the receiver react to its connection.
        SettingsStore.update { it.copy(armedAdapter = device.address) }
        /** The armed adapter connects: does the app open to record? */
        fun opensToRecord(): Boolean {
            // Earlier starts are cleared, so only an activity started by this broadcast is
            // counted.
            shadowOf(Fixture.app).clearNextStartedActivities()
            AutoStartReceiver().onReceive(
                Fixture.app,
                Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device),
            )
            return shadowOf(Fixture.app).nextStartedActivity != null
        }
        // With the default settings an armed adapter's connection opens the app.
        assertTrue(opensToRecord())
        open("Recording")
        beside("Start on its own").tap()
        beside("Let the adapter sleep when parked").tap()
        restart()
        assertFalse(SettingsStore.current.autoStartEnabled)
        assertFalse(SettingsStore.current.adapterSleepEnabled)
        // The armed adapter is kept even though auto-start is off.
        assertEquals(device.address, SettingsStore.current.armedAdapter)
        node(hasText("Manual start - adapter stays awake")).assertExists()
        // With auto-start off the same connection opens nothing.
        assertFalse(opensToRecord())
    }
}
