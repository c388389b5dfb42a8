/*
 * The Faults tab reads the simulated car's codes through RecorderService, shows
 * them with descriptions, readiness and freeze frame, saves a faults file, and clears them on
 * confirmation, telling whether any came back (the permanent code stays).
 */
package ee.alnoria.obdlogger

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import ee.alnoria.obdlogger.log.LogFiles
import ee.alnoria.obdlogger.service.Recorder
import ee.alnoria.obdlogger.stubs.ElmCarSimulator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FaultsTabTest {
    private lateinit var car: ElmCarSimulator

    /** The adapter is paired, with its permissions granted, before the activity starts. */
    @get:Rule(order = 0)
    val paired = object : ExternalResource() {
        override fun before() {
            car = Fixture.adapter()
            Recorder.dismissResult()
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun stop() = Fixture.stopAll(car)

    private fun see(text: String, substring: Boolean = false) {
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = substring))
        compose.onAllNodesWithText(text, substring = substring)[0].assertExists()
    }

    /** Taps [button] and waits for the recorder's new result line. */
    private fun act(button: String) {
        val before = Recorder.state.value.actionResult
        compose.onNodeWithText(button).performClick()
        Fixture.waitFor(button) { Recorder.state.value.let { it.busy == null && it.actionResult != null && it.actionResult != before } }
        compose.waitForIdle()
    }

    /** Faults tab, Scan, and wait for the result line. */
    private fun scan() {
        compose.onAllNodesWithText("Faults")[0].performClick()
        act("Scan")
    }

    @Test
    fun scanShowsCodesReadinessFreezeFrameAndSavesAFile() {
        scan()
        val file = LogFiles.list(Fixture.app).single { it.name.startsWith("faults-") && it.name.endsWith(".txt") }
        see("Found P0420, P0128, P0171 (2 stored, 1 pending, 1 permanent). Saved in ${file.name}.")
        see("2 stored codes")
        see("READINESS SINCE CODES CLEARED")
        see("Catalyst System Efficiency Below Threshold (Bank 1)")
        see("Coolant Thermostat", substring = true)
        see("Pending codes")
        see("System Too Lean (Bank 1)")
        see("Permanent codes")
        see("FREEZE FRAME")
        see("Belongs to code")
        val text = file.file.readText()
        assertTrue(text, "P0171" in text && "System Too Lean (Bank 1)" in text && "FREEZE FRAME" in text)

        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Dismiss"))
        compose.onNodeWithText("Dismiss").performClick()
        compose.onNodeWithText("Saved in", substring = true).assertDoesNotExist()
    }

    @Test
    fun clearAsksThenSaysTheCarAcceptedAndThePermanentCodeStays() {
        scan()
        // The last card, so that the Clear button above it is clear of the tab bar.
        see("READING A CODE")
        compose.onNodeWithText("Clear codes").performClick()
        compose.onNodeWithText("About to clear: P0420, P0128").assertExists()
        act("Clear them")

        see("The car accepted the clear and no codes came back.", substring = true)
        see("No stored codes, one permanent remains")
        assertEquals(emptyList<String>(), car.storedCodes)
    }
}
