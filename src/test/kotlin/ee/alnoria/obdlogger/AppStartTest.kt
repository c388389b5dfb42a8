/*
 * The app starts from TelltaleApp and MainActivity with its five tabs, and asks for the
 * Bluetooth and notification permissions.
 */
package ee.alnoria.obdlogger

import android.Manifest
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric runs MainActivity on the JVM, and its shadows let the test read back which
 * permissions the activity asked for.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsWithFiveTabsAndAsksForPermissions() {
        assertTrue(Fixture.app is TelltaleApp)
        for (tab in listOf("Live", "Faults", "Battery", "Files", "Account")) {
            // Taking the first of all matching nodes keeps the check passing when a tab label
            // shows up in more than one node, where onNodeWithText would fail on several matches.
            compose.onAllNodesWithText(tab)[0].assertExists()
        }
        compose.onNodeWithText("Start").assertExists()
        // lastRequestedPermission holds only the most recent request, so both permissions must be
        // asked for in that one request for both checks to pass.
        val asked = shadowOf(compose.activity).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.BLUETOOTH_CONNECT))
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))
    }

    @Test
    fun pinnedResourceIdsKeepTheirNumbers() {
        // These exact generated ids are asserted, so any change to the resources that moves them
        // fails this test.
        assertEquals(2131427329, R.string.app_name)
        assertEquals("Telltale", compose.activity.getString(R.string.app_name))
        assertEquals(2131361792, R.raw.bip39_english)
    }
}
