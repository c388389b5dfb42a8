/*
 * Back up on the Account page sends the encrypted parts and manifest to a local relay, and
 * Restore brings back the settings, the vehicle and the fault file changed or deleted since. Then
 * the error paths: a part no relay takes stops the backup, a relay holding the manifest but
 * not its part, or nothing at all, restores nothing, and a backup whose manifest is refused leaves
 * the previous one restorable.
 */
package ee.alnoria.obdlogger

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import ee.alnoria.obdlogger.backup.NostrBackup
import ee.alnoria.obdlogger.nostr.NostrAccount
import ee.alnoria.obdlogger.nostr.RelayPool
import ee.alnoria.obdlogger.nostr.RelayStore
import ee.alnoria.obdlogger.nostr.UnsignedEvent
import ee.alnoria.obdlogger.settings.GaugeStyle
import ee.alnoria.obdlogger.settings.SettingsStore
import ee.alnoria.obdlogger.stubs.LocalRelay
import ee.alnoria.obdlogger.vehicle.VehicleProfile
import ee.alnoria.obdlogger.vehicle.VehicleStore
import java.io.File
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

@RunWith(RobolectricTestRunner::class)
class BackupRestoreTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val relay = LocalRelay()
    private var vehicle: VehicleProfile? = null
    private var settingsBefore = SettingsStore.current
    private var activeBefore: VehicleProfile? = null

    /** Makes [url] the only relay in the list. */
    private fun onlyRelay(url: String) {
        RelayStore.current.forEach(RelayStore::remove)
        RelayStore.add(url)
    }

    @Before
    fun setUp() {
        settingsBefore = SettingsStore.current
        activeBefore = VehicleStore.current
        Fixture.keyStore()
        NostrAccount.forget()
        NostrAccount.createNew()
        onlyRelay(relay.url)
    }

    @After
    fun tearDown() {
        relay.close()
        NostrAccount.forget()
        RelayStore.resetToDefaults()
        SettingsStore.update { settingsBefore }
        vehicle?.let(VehicleStore::delete)
        VehicleStore.setActive(activeBefore)
    }

    @Test
    fun backUpThenRestoreBringsSettingsVehicleAndFaultFileBack() {
        val fault = File(Fixture.app.getExternalFilesDir(null), "logs/faults-20250101-120000.txt")
        fault.parentFile!!.mkdirs()
        fault.writeText("Stored: P0301 Cylinder 1 misfire\n")
        SettingsStore.update { it.copy(mirrorHud = true, heroStyle = GaugeStyle.DIGITAL) }
        val car = VehicleStore.add().copy(name = "Blue Golf", speedoCorrectionPercent = 3.0)
        VehicleStore.save(car)
        vehicle = car

        compose.openAccountPage()
        compose.tap("Back up")
        compose.waitForText("Backed up")
        compose.waitForText("in 1 part to 1 relay.")
        assertEquals(2, compose.onAllNodesWithText("accepted").fetchSemanticsNodes().size)
        val stamp = relay.stored[0].createdAt
        assertEquals(setOf("obdlogger:backup:$stamp:0", "obdlogger:backup"), relay.stored.map { it.tagValue("d") }.toSet())
        assertTrue(relay.stored.all { it.kind == RelayPool.BACKUP_KIND && "Golf" !in it.content && "P0301" !in it.content })

        SettingsStore.update { it.copy(mirrorHud = false, heroStyle = GaugeStyle.ARC) }
        VehicleStore.save(car.copy(name = "Red Golf", speedoCorrectionPercent = 0.0))
        fault.delete()

        compose.tap("Restore")
        compose.waitForText("Restored")
        compose.onAllNodesWithText("Saved as")[0].assertExists()
        assertTrue(SettingsStore.current.mirrorHud)
        assertEquals(GaugeStyle.DIGITAL, SettingsStore.current.heroStyle)
        assertEquals(car, VehicleStore.profiles.value.single { it.id == car.id })
        assertEquals("Stored: P0301 Cylinder 1 misfire\n", fault.readText())
    }

    @Test
    fun refusedPartsAndMissingPartsChangeNothing() = runBlocking {
        val backup = NostrBackup(Fixture.app)
        val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { "ws://localhost:${it.localPort}" }
        onlyRelay(closed)
        val refused = backup.backUp()
        assertFalse(refused.ok)
        assertTrue(refused.message, refused.message.startsWith("No relay accepted part 1 of 1."))

        onlyRelay(relay.url)
        assertTrue(backup.backUp().ok)
        LocalRelay().use { other ->
            onlyRelay(other.url)
            assertTrue(backup.restore().message.startsWith("No backup found"))
            // Only the manifest reaches the second relay, so its one part is missing there.
            val manifest = relay.stored.single { it.tagValue("d") == NostrBackup.MANIFEST_TAG }
            assertTrue(RelayPool(listOf(other.url)).publishWithAck(manifest).single().accepted)
            SettingsStore.update { it.copy(mirrorHud = true) }
            val restored = backup.restore()
            assertFalse(restored.ok)
            assertTrue(restored.message, restored.message.startsWith("The backup is incomplete: 1 of 1 parts"))
            assertTrue(SettingsStore.current.mirrorHud)
        }
    }

    @Test
    fun aBackupWhoseManifestIsRefusedLeavesThePreviousOneWhole() = runBlocking {
        val backup = NostrBackup(Fixture.app)
        LocalRelay().use { other ->
            // Both relays take the first backup; then the second is away.
            RelayStore.add(other.url)
            SettingsStore.update { it.copy(mirrorHud = false) }
            assertTrue(backup.backUp().ok)
            onlyRelay(relay.url)
            // A manifest from a phone whose clock runs an hour ahead makes the relay refuse the next one.
            val manifest = relay.stored.single { it.tagValue("d") == NostrBackup.MANIFEST_TAG }
            val ahead = with(manifest) { UnsignedEvent(pubkey, createdAt + 3600, kind, tags, content) }
            assertTrue(RelayPool(listOf(relay.url)).publishWithAck(NostrAccount.signer()!!.sign(ahead)).single().accepted)
            Thread.sleep(1000)
            SettingsStore.update { it.copy(mirrorHud = true) }
            assertEquals("The parts went up but no relay accepted the manifest.", backup.backUp().message)

            // The first backup restores from that relay alone, and beside the relay that kept its parts.
            for (relays in listOf(listOf(relay.url), listOf(relay.url, other.url))) {
                onlyRelay(relays[0])
                relays.drop(1).forEach(RelayStore::add)
                SettingsStore.update { it.copy(mirrorHud = true) }
                val restored = backup.restore()
                assertTrue(restored.message, restored.ok)
                assertFalse(SettingsStore.current.mirrorHud)
            }
        }
    }
}
