/*
 * Account -> Help shows the topics, copies the diagnostics to the clipboard and
 * opens the issue tracker; Account -> About shows the facts and a stored crash, which Clear removes.
 */
package ee.alnoria.obdlogger

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import ee.alnoria.obdlogger.diag.CrashStore
import ee.alnoria.obdlogger.ui.ISSUES_URL
import ee.alnoria.obdlogger.ui.SOURCE_URL
import ee.alnoria.obdlogger.ui.THIRD_PARTY
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HelpAboutTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun clear() = CrashStore.clear(Fixture.app)

    /** Scrolls the page to [text] and returns it. */
    private fun see(text: String) = compose.run {
        onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))
        onNodeWithText(text)
    }

    /** Taps by the node's click action: a control scrolled to the list's edge may sit under the tab bar. */
    private fun tap(text: String) = see(text).performSemanticsAction(SemanticsActions.OnClick)

    private fun open(page: String) {
        compose.onAllNodesWithText("Account")[0].performClick()
        tap(page)
    }

    @Test
    fun helpShowsTopicsCopiesDiagnosticsAndOpensTheIssues() {
        open("Help")
        tap("The adapter will not connect")
        see("Most adapters want the PIN 1234 or 0000.").assertExists()
        tap("Copy diagnostics")
        val clip = (Fixture.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        val text = clip.getItemAt(0).text.toString()
        assertTrue(text, text.startsWith("Telltale ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})\n"))
        assertTrue(text, text.contains("Status: IDLE\n"))
        tap("Report a problem")
        val opened = shadowOf(Fixture.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to ISSUES_URL, opened.action to opened.dataString)
    }

    @Test
    fun aboutShowsTheFactsAndAClearableCrash() {
        // An uncaught error goes through the handler TelltaleApp installed.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("gauge fell off"))
        open("About")
        for (fact in listOf(BuildConfig.VERSION_NAME, "No analytics, no location, no server of ours.", SOURCE_URL) + THIRD_PARTY.map { it.first }) {
            see(fact).assertExists()
        }
        see("java.lang.IllegalStateException: gauge fell off").assertExists()
        tap("Clear")
        see("No crash recorded.").assertExists()
        assertNull(CrashStore.last(Fixture.app))
    }
}
