/*
 * On the Live tab the paired adapters are listed and the one chosen is kept across
 * a restart; the Full screen button shows the hero gauge alone with the screen kept on, and back
 * or the exit button return to the tabs.
 */
package ee.alnoria.obdlogger

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.core.view.children
import ee.alnoria.obdlogger.stubs.ElmCarSimulator
import ee.alnoria.obdlogger.stubs.ObdAdapterStandIn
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
import org.robolectric.Shadows.shadowOf

// A phone-sized screen, so a tap on a card is not taken by the tab bar over it.
@Config(qualifiers = "w360dp-h780dp")
@RunWith(RobolectricTestRunner::class)
class LiveTabTest {
    /**
     * Set in the order-0 rule and handed to stopAll after each test.
     */
    private lateinit var car: ElmCarSimulator

    /** The stand-in adapter and a headset are paired, none chosen yet, with fresh settings. */
    @get:Rule(order = 0)
    val paired = object : ExternalResource() {
        override fun before() {
            car = Fixture.adapter()
            Fixture.restartStores()
            // Adds a second bonded device, so the list shows more than one adapter and a wrong tap
            // would be visible.
            val bt = Fixture.app.getSystemService(BluetoothManager::class.java)!!.adapter
            val headset = bt.getRemoteDevice("00:1B:66:0A:11:22")
            shadowOf(headset).setName("Headset")
            shadowOf(headset).setBondState(BluetoothDevice.BOND_BONDED)
            shadowOf(bt).setBondedDevices(bt.bondedDevices + headset)
            prefs.edit().clear().commit()
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The same preferences file in which Fixture.adapter stores adapter_address; it is read again
     * on each access.
     */
    private val prefs get() = Fixture.app.getSharedPreferences("obdlogger", 0)

    @After
    fun stop() = Fixture.stopAll(car)

    /**
     * Searches the unmerged tree, where the selectable radio and its label text are separate
     * sibling nodes.
     */
    private fun radio(name: String) =
        compose.onNode(isSelectable() and hasAnySibling(hasText(name)), useUnmergedTree = true)

    @Test
    fun pairedAdaptersListedAndTheChoiceSurvivesARestart() {
        compose.onNodeWithText("Choose the adapter to record from.").assertExists()
        compose.onNodeWithText("Start").assertIsNotEnabled()
        radio("OBDII").assertIsNotSelected()
        compose.onNodeWithText("Headset").performClick()
        // Tapping Headset first and then OBDII checks that only the last choice is stored.
        compose.onNodeWithText("OBDII").performClick()
        assertEquals(ObdAdapterStandIn.ADDRESS, prefs.getString("adapter_address", null))
        compose.onNodeWithText("Start").assertIsEnabled()

        // Recreating the activity rebuilds it from scratch, so the selected radio and the enabled
        // Start must come from the stored address.
        compose.activityRule.scenario.recreate()
        radio("OBDII").assertIsSelected()
        radio("Headset").assertIsNotSelected()
        compose.onNodeWithText("Start").assertIsEnabled()
    }

    /**
     * Walks the whole view tree, since the keep-screen-on flag may sit on any descendant of the
     * decor view.
     */
    private fun keptOn(v: View): Boolean = v.keepScreenOn || (v is ViewGroup && v.children.any(::keptOn))

    @Test
    fun fullScreenShowsTheGaugeAloneWithTheScreenKeptOn() {
        val decor = compose.activity.window.decorView
        assertFalse(keptOn(decor))
        // The same enter-and-leave cycle runs twice, once for each way out, and each pass must end
        // with the flag cleared.
        for (leave in listOf("back", "exit")) {
            // The Full screen button can be below the fold on the 780dp screen, so it is scrolled
            // into view first.
            compose.onNode(hasScrollAction()).performScrollToNode(hasContentDescription("Full screen"))
            compose.onNodeWithContentDescription("Full screen").performClick()
            compose.onNodeWithText("Adapter voltage  V").assertExists()
            // Start and the Faults tab vanishing shows that the gauge replaced the tabs rather
            // than overlaying them.
            compose.onNodeWithText("Start").assertDoesNotExist()
            compose.onNodeWithText("Faults").assertDoesNotExist()
            assertTrue(keptOn(decor))
            if (leave == "back") {
                // Back goes through the activity's dispatcher on the UI thread, the same route a
                // system back press takes.
                compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
            } else {
                compose.onNodeWithContentDescription("Exit full screen").performClick()
            }
            // Faults appears in more than one node, so the first match stands for the tabs being
            // back.
            compose.onAllNodesWithText("Faults")[0].assertExists()
            compose.onNodeWithContentDescription("Exit full screen").assertDoesNotExist()
            assertFalse(keptOn(decor))
        }
    }
}
