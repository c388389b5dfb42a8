/*
 * The start, not a test: runs Telltale under Robolectric, its host here, with the stand-ins of
 * this folder in place of the phone's surroundings: the key store, a paired ELM327 adapter with
 * a simulated car behind it, and a Nostr relay on 127.0.0.1 in the app's relay list. It starts the
 * app from TelltaleApp and MainActivity, chooses the adapter and taps Start on the Live tab as a
 * user would, records for a few seconds, prints what the screen shows, saves a screenshot to
 * target/start/live.png, then taps Stop and lists the files the recording left.
 * Run: mvn -B -ntp test -Dtest=StartRun -Dsurefire.failIfNoSpecifiedTests=false
 */
package ee.alnoria.obdlogger.stubs

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ee.alnoria.obdlogger.MainActivity
import ee.alnoria.obdlogger.log.LogFiles
import ee.alnoria.obdlogger.nostr.NostrAccount
import ee.alnoria.obdlogger.nostr.RelayStore
import ee.alnoria.obdlogger.service.Recorder
import ee.alnoria.obdlogger.service.RecorderService
import ee.alnoria.obdlogger.service.Status
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartRun {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private var service: ServiceController<RecorderService>? = null

    @Test
    fun run() {
        // TelltaleApp found no key store when it started; with the stand-in in place the app's own
        // init opens the account store.
        FakeAndroidKeyStore.install()
        NostrAccount.init(app)
        val car = ObdAdapterStandIn.install(app)
        // The user allows notifications at the permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        LocalRelay().use { relay ->
            // Only the local relay: this machine reaches no other.
            RelayStore.current.forEach { RelayStore.remove(it) }
            RelayStore.add(relay.url)
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                compose.onNodeWithText("OBDII").performClick()
                compose.onNodeWithText("Start").performClick()
                pump(30_000) { Recorder.state.value.status == Status.RECORDING }
                pump(10_000) { false }
                compose.waitForIdle()
                println("== The Live tab while recording ==")
                screenTexts().forEach { println("  $it") }
                scenario.onActivity { screenshot(it, File("target/start/live.png")) }
                compose.onNodeWithText("Stop").performClick()
                pump(15_000) { !Recorder.state.value.isActive }
                println("== Files ==")
                LogFiles.list(app).forEach { println("  ${it.file.name}  ${it.file.length()} bytes") }
            }
        }
        car.stop()
    }

    /** Runs the services the app started, as Android would, and the main looper, until [done]. */
    private fun pump(ms: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(app).nextStartedService?.let { intent ->
                service = service?.withIntent(intent)?.startCommand(0, 2)
                    ?: Robolectric.buildService(RecorderService::class.java, intent).create().startCommand(0, 1)
            }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /** Every text on the screen, in layout order. */
    private fun screenTexts(): List<String> =
        compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    private fun screenshot(activity: MainActivity, out: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        out.parentFile!!.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath} ${bitmap.width}x${bitmap.height}")
    }
}
