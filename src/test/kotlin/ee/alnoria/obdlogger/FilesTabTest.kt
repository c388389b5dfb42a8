/*
 * The Files tab lists every stored file newest first with its kind, date and size, opens,
 * shares one or all, and deletes only after the user confirms.
 */
package ee.alnoria.obdlogger

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import ee.alnoria.obdlogger.log.LogFiles
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The tall h1200dp screen matters because this test never scrolls: every row, kind label, date and
 * button it asserts must already be laid out on the Files tab.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class FilesTabTest {
    /**
     * The name prefixes decide the kind labels checked later: drive- shows DRIVE, faults- shows
     * FAULT CODES and battery- shows BATTERY REPORT.
     */
    private val drive = "drive-20240101-080000.csv"
    private val faults = "faults-20240102-090000.txt"
    private val report = "battery-20240103-100000.html"
    /**
     * Epoch milliseconds, 25 hours apart (1_704_186_000_000 - 1_704_096_000_000 = 90_000_000 ms),
     * so the report is newest and the drive log oldest.
     */
    private val times = mapOf(drive to 1_704_096_000_000, faults to 1_704_186_000_000, report to 1_704_276_000_000)
    /**
     * Resolves names inside LogFiles.dir, so the existence checks look at the same files the tab
     * deletes.
     */
    private val file = { name: String -> File(LogFiles.dir(Fixture.app), name) }

    /** The files are in place when the app starts, as after earlier sessions. */
    @get:Rule(order = 0)
    val stored = object : ExternalResource() {
        // As the order-0 rule, this runs before the compose rule launches MainActivity, so the
        // tab's first listing already sees the files.
        override fun before() {
            LogFiles.dir(Fixture.app).mkdirs()
            // The sizes give the expected labels: 1536 B shows as "2 kB", 100 B stays in bytes,
            // and 1_572_864 = 1.5 × 1024 × 1024 shows as "1.5 MB".
            mapOf(drive to 1536, faults to 100, report to 1_572_864).forEach { (name, size) ->
                file(name).apply { writeBytes(ByteArray(size) { 'x'.code.toByte() }); setLastModified(times[name]!!) }
            }
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A smaller top means higher on screen; substring matching is needed because each row's text
     * is the size, two spaces, then the name.
     */
    private fun top(name: String) = compose.onNodeWithText(name, substring = true).fetchSemanticsNode().boundsInRoot.top

    /**
     * Each call takes the next recorded started activity, so calls must follow the taps in order.
     */
    private fun started(): Intent = shadowOf(Fixture.app).nextStartedActivity

    /**
     * Shares arrive wrapped in a chooser; this checks the wrapper and returns the inner intent,
     * failing if it is missing.
     */
    private fun shared(chooser: Intent): Intent {
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    @Test
    fun listsNewestFirstOpensSharesAndDeletesOnlyWhenConfirmed() {
        // Called before any Open or Share, since both hand out FileProvider URIs for this test's
        // files folder.
        Fixture.freshFileProvider()
        compose.onAllNodesWithText("Files")[0].performClick()
        compose.onNodeWithText("3 files").assertExists()
        compose.onNodeWithText("1.5 MB  $report").assertExists()
        compose.onNodeWithText("100 B  $faults").assertExists()
        compose.onNodeWithText("2 kB  $drive").assertExists()
        assertTrue(top(report) < top(faults) && top(faults) < top(drive))
        for (kind in listOf("DRIVE", "FAULT CODES", "BATTERY REPORT")) compose.onNodeWithText(kind).assertExists()
        // Built with the same pattern and default locale the rows are expected to use, so each
        // stored time maps to exactly one visible date.
        val date = SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault())
        times.values.forEach { compose.onNodeWithText(date.format(Date(it))).assertExists() }

        // Drive logs have no Open button, so the first is the battery report's.
        compose.onAllNodesWithText("Open")[0].performClick()
        val view = started()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("text/html", view.type)
        assertTrue(view.data.toString().endsWith(report))

        compose.onNodeWithContentDescription("Share $faults").performClick()
        val one = shared(started())
        assertEquals(Intent.ACTION_SEND, one.action)
        assertTrue(one.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString().endsWith(faults))

        compose.onNodeWithText("Share all").performClick()
        val all = shared(started())
        assertEquals(Intent.ACTION_SEND_MULTIPLE, all.action)
        // Three streams, one per listed file.
        assertEquals(3, all.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.size)

        compose.onNodeWithContentDescription("Delete $drive").performClick()
        compose.onNodeWithText("Delete this file?").assertExists()
        // Cancel must leave both the file on disk and the "3 files" count unchanged.
        compose.onNodeWithText("Cancel").performClick()
        assertTrue(file(drive).exists())
        compose.onNodeWithText("3 files").assertExists()

        compose.onNodeWithContentDescription("Delete $drive").performClick()
        // Only this confirm deletes; afterwards the file is gone from disk and the count drops to
        // "2 files".
        compose.onNodeWithText("Delete").performClick()
        assertFalse(file(drive).exists())
        compose.onNodeWithText("2 files").assertExists()
        compose.onNodeWithText(drive, substring = true).assertDoesNotExist()
    }
}
