/*
 * On the Account page a user removes the default relays, adds a local one (kept across a
 * restart), publishes the relay list, checks the relays (latency and event count shown) and resets
 * to the defaults (kept too). Then the rules beneath: RelayStore's address clean-up, and
 * RelayPool's answers for a refused event, an unreachable relay and a silent one.
 */
package ee.alnoria.obdlogger

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import ee.alnoria.obdlogger.nostr.LocalSigner
import ee.alnoria.obdlogger.nostr.NostrAccount
import ee.alnoria.obdlogger.nostr.RelayPool
import ee.alnoria.obdlogger.nostr.RelayStore
import ee.alnoria.obdlogger.nostr.UnsignedEvent
import ee.alnoria.obdlogger.stubs.LocalRelay
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each test starts with a fresh Nostr account and the default relay list, and ends with both put
 * back.
 */
@RunWith(RobolectricTestRunner::class)
class RelaysTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A process restart of RelayStore: the list in memory is set to [meanwhile] without being
     * saved, then init reads what was saved.
     */
    private fun restartRelayStore(meanwhile: () -> Unit = {}) {
        // Clears RelayStore's static "prefs" field by reflection so that init runs again as if in
        // a new process; this only works while a static field of that exact name exists.
        RelayStore::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(null, null)
        // Runs while the list in memory may differ from what is saved, so the check that follows
        // proves init reads the saved list.
        meanwhile()
        RelayStore.init(Fixture.app)
    }

    @Before
    fun setUp() {
        Fixture.keyStore()
        NostrAccount.forget()
        // A key must exist before publishing or checking relays, as both act for the signed-in
        // account.
        NostrAccount.createNew()
        restartRelayStore()
        // Restarting first and then resetting leaves the saved list at the defaults, whatever an
        // earlier run left behind.
        RelayStore.resetToDefaults()
    }

    @After
    fun tearDown() {
        RelayStore.resetToDefaults()
        NostrAccount.forget()
    }

    @Test
    fun addRemovePublishCheckAndReset() = LocalRelay().use { relay ->
        compose.openAccountPage()
        // Every default is removed, so the local relay ends up as the only entry.
        for (url in RelayPool.DEFAULT_RELAYS) {
            compose.onNode(hasScrollAction()).performScrollToNode(hasContentDescription("Remove $url"))
            compose.onNodeWithContentDescription("Remove $url").performClick()
        }
        compose.type("Add a relay", relay.url)
        compose.tap("Add")
        compose.onNodeWithText(relay.url).assertExists()
        // The reset is made in memory only; after init the list is just the local relay, which
        // shows the add was saved.
        restartRelayStore { RelayStore.resetToDefaults() }
        assertEquals(listOf(relay.url), RelayStore.current)

        compose.tap("Publish relay list")
        compose.waitForText("Relay list published to 1 of 1 relays.")
        // The published relay list is kind 10002, with one "r" tag for each relay.
        val list = relay.stored.single()
        assertEquals(10002, list.kind)
        assertEquals(listOf(listOf("r", relay.url)), list.tags)

        compose.tap("Check")
        // Latency comes before the count; the one event is the relay list published just before.
        compose.waitForText(" ms, 1 events")

        compose.tap("Reset")
        compose.onNodeWithText(RelayPool.DEFAULT_RELAYS[0]).assertExists()
        // The add is made in memory only; the defaults that come back show the reset was saved.
        restartRelayStore { RelayStore.add(relay.url) }
        assertEquals(RelayPool.DEFAULT_RELAYS, RelayStore.current)
    }

    @Test
    fun addressCleanUpAndRelayAnswers() = runBlocking {
        assertTrue(RelayStore.add("  relay.example.org/ "))
        assertEquals("wss://relay.example.org", RelayStore.current.last())
        // A duplicate of an address already in the list, and an entry that is only blanks, are
        // both refused with false.
        assertFalse(RelayStore.add("wss://relay.example.org"))
        assertFalse(RelayStore.add("   "))
        assertTrue(RelayStore.add("ws://relay.example.org"))

        val loopback = InetAddress.getLoopbackAddress()
        // The port is bound and then closed by use, so connections to it are refused.
        val closed = ServerSocket(0, 1, loopback).use { "ws://localhost:${it.localPort}" }
        // This socket stays open but is never accepted or answered, so the relay behind it stays
        // silent until the timeout.
        ServerSocket(0, 5, loopback).use { silent ->
            LocalRelay().use { relay ->
                val pool = RelayPool(listOf(relay.url, closed, "ws://localhost:${silent.localPort}"))
                val signer = LocalSigner(NostrAccount.privateKey()!!)
                val good = signer.sign(UnsignedEvent(signer.pubkeyHex, 1_700_000_000, 1, emptyList(), "hi"))
                // An all-zero signature makes the local relay refuse the event, the closed port
                // gives an error message and the silent one times out.
                val acks = pool.publishWithAck(good.copy(sig = "00".repeat(64)), timeoutMs = 1500)
                assertEquals(listOf(false, false, false), acks.map { it.accepted })
                assertEquals("invalid: bad signature", acks[0].message)
                assertTrue(acks[1].message.isNotBlank())
                assertEquals("no ack (timeout)", acks[2].message)
                // The same event with its true signature is accepted by the local relay.
                assertTrue(pool.publishWithAck(good, timeoutMs = 1500)[0].accepted)

                val health = pool.checkHealth(signer.pubkeyHex, timeoutMs = 1500)
                assertEquals(listOf(true, false, false), health.map { it.reachable })
                // Only the correctly signed event was stored, so the count is 1.
                assertEquals(1, health[0].eventCount)
                assertEquals("timed out", health[2].error)
            }
        }
    }
}
