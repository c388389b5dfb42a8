/*
 * Drive logs written by the app's own DriveLog become the Battery tab's report (headline,
 * findings, cranks, sessions); Refresh picks up a new log, and Share writes a battery HTML page
 * and offers it through the chooser.
 */
package ee.alnoria.obdlogger

import android.content.Intent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import ee.alnoria.obdlogger.log.DriveLog
import ee.alnoria.obdlogger.log.LogFiles
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BatteryTabTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** A parked reading, a start dipping to [dip] at 20 °C, then five minutes charging at 14.2 V. */
    private fun drive(name: String, start: Long, dip: Double) {
        val log = DriveLog(Fixture.app)
        log.vin("WVWZZZAUZFW123456")
        log.row(start, "parked", mapOf("adapter_volts" to 12.6, "ambient_c" to 20.0))
        log.row(start + 500, "crank", mapOf("adapter_volts" to dip))
        log.row(start + 900, "crank", mapOf("adapter_volts" to 11.0))
        for (i in 1..31) {
            log.row(start + i * 10_000L, "", mapOf("adapter_volts" to 14.2, "rpm" to 2000.0, "speed_kmh" to 40.0))
        }
        log.end("stopped")
        log.file.renameTo(File(log.file.parentFile, name))
    }

    private fun shows(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun reportFromTheLogsRefreshesAndShares() {
        drive("drive-20240301-080000.csv", 1_709_280_000_000, 9.1)
        compose.onAllNodesWithText("Battery")[0].performClick()
        shows("Based on 1 session, ")
        // The warm 9.1 V crank is the worst finding, so it is the headline as well as a card.
        assertEquals(2, compose.onAllNodesWithText("Crank voltage dropped to 9.1 V").fetchSemanticsNodes().size)
        compose.onNodeWithText("VIN WVWZZZAUZFW123456.", substring = true).assertExists()
        val list = compose.onNode(hasScrollAction())
        list.performScrollToNode(hasText("Charging voltage looks normal", substring = true))
        list.performScrollToNode(hasText("ENGINE STARTS"))
        list.performScrollToNode(hasText("RECORDED SESSIONS"))
        list.performScrollToNode(hasText("Charging median"))

        drive("drive-20240302-080000.csv", 1_709_366_400_000, 10.4)
        list.performScrollToNode(hasText("Refresh"))
        compose.onNodeWithText("Refresh").performClick()
        shows("Based on 2 sessions, ")

        Fixture.freshFileProvider()
        compose.onNodeWithText("Share").performClick()
        compose.waitForIdle()
        val page = LogFiles.list(Fixture.app).single { it.name.startsWith("battery-") && it.name.endsWith(".html") }
        assertTrue(page.file.readText().contains("Crank voltage dropped to 9.1 V"))
        val chooser = shadowOf(Fixture.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/html", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
        assertTrue(uri.toString(), uri.toString().endsWith(page.name))
    }
}
