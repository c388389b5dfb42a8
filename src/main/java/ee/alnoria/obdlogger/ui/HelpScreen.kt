/*
 * Builds the help tab as one scrolling list: a numbered getting-started card, then one collapsible
 * card per troubleshooting topic, then a support card. Apart from each topic's open flag, the
 * screen holds no state of its own. It reads the RecorderState it is given and passes actions back
 * through two callbacks, so the caller decides what copying text and opening an address actually
 * do. The support card turns that state into a plain-text report only when its copy button is
 * pressed.
 */
package ee.alnoria.obdlogger.ui

import android.os.Build
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ee.alnoria.obdlogger.BuildConfig
import ee.alnoria.obdlogger.service.RecorderState
import java.util.Locale

/** One troubleshooting entry: a question and its answer, one bullet per line. */
data class HelpTopic(val question: String, val answer: List<String>)

/**
 * Base address of the project. ISSUES_URL is built from it by a string template of constants, so
 * editing this one value moves both.
 */
const val SOURCE_URL = "https://git.example/telltale"
/**
 * The only address this screen opens, passed to onOpenUrl by the Report a problem button.
 */
const val ISSUES_URL = "$SOURCE_URL/issues"

/** Bundled libraries and their licences. */
val THIRD_PARTY = listOf(
    "AndroidX and Jetpack Compose" to "Apache-2.0",
    "Kotlin and kotlinx.coroutines" to "Apache-2.0",
    "OkHttp" to "Apache-2.0",
    "secp256k1-kmp" to "Apache-2.0",
)

/**
 * Fixed content shown in this order, one card per entry. Each answer string becomes one bullet
 * when its card is open. A new topic needs no other change, because the list is rendered by index.
 */
private val TROUBLESHOOTING = listOf(
    HelpTopic("The adapter will not connect", listOf(
        "Pair it in Android's Bluetooth settings first. The app only lists devices that are already paired.",
        "Most adapters want the PIN 1234 or 0000.",
        "Switch the ignition on. Many adapters have no power until you do.",
        "Only one app can hold the adapter at a time. Close any other OBD app, and turn Bluetooth off and on again if one crashed while connected.",
        "If it paired but never answers, unplug it for ten seconds. Cheap adapters lock up and a power cycle is the only cure.",
    )),
    HelpTopic("It says it is waiting for the adapter, and never stops", listOf(
        "If it says \"connected, but the adapter is not answering\", the link is fine and the adapter is not listening. Unplug it for ten seconds and plug it back in.",
        "The usual cause is low power. An adapter left asleep from a previous drive consumes the first byte it receives waking up rather than answering it, so the first command after connecting gets no reply. The app now sends a throwaway byte before asking anything, but an adapter that was already asleep before you updated may need one power cycle to get back in step.",
        "If it never gets as far as connecting, the adapter has no power: switch the ignition on.",
        "Only one app can hold the adapter. Close any other OBD app.",
    )),
    HelpTopic("It connects but there is no data", listOf(
        "With the ignition on but the engine off, many cars answer only a few signals. Start the engine and check again.",
        "Blank cells are normal and meaningful: the app writes a blank rather than repeating an old value when a signal did not answer.",
        "If the protocol shows as unknown, the adapter never finished negotiating. Unplug it, plug it back in, and start again.",
        "Petrol cars from 2001 and diesels from 2004 are generally supported in Europe. Older ones may have the socket without the standard behind it.",
    )),
    HelpTopic("Recording stops on its own", listOf(
        "The most common cause is Android's battery optimisation killing the app. Exempt Telltale in Android's battery settings.",
        "Some manufacturers add a second, more aggressive killer of their own. Look for a setting like protected apps or auto-start management.",
        "The end of every log file says why the session ended, so you can tell a killed app from an adapter that lost power.",
        "The status card shows how many rows have been written. If that stops climbing while you are driving, the link has gone.",
    )),
    HelpTopic("It is reading very slowly", listOf(
        "Adapters differ by more than tenfold. A cheap clone manages five to fifteen readings a second; a good one manages a hundred.",
        "The status card shows the rate actually achieved, and whether multi-PID batching is in use. Batching asks for six values in one request and roughly triples the rate.",
        "Batching only works on CAN vehicles, which is most cars since about 2008.",
        "Fewer signals means each one updates more often. Reducing the readings under the gauge does not change what is recorded.",
    )),
    HelpTopic("The acceleration times look wrong", listOf(
        "They come from the car's own speed signal, which arrives late and in whole km/h steps.",
        "Treat them as indicative. They will not agree with a timing beam, and comparing your own runs to each other is far more meaningful than comparing them to a magazine figure.",
        "If your speedometer over-reads, set the correction in Setup. That makes both the displayed speed and the timings closer to the truth.",
    )),
    HelpTopic("Should I leave the adapter plugged in?", listOf(
        "Not for long periods. A typical adapter draws 20 to 50 mA all the time, which is about the whole standby budget of a car.",
        "For a week of driving it is fine. For a fortnight standing still it can flatten the battery, which is exactly the fault this app is meant to diagnose.",
        "This version does not yet put the adapter to sleep. Until it does, unplug it if the car will stand.",
    )),
    HelpTopic("Is clearing fault codes safe?", listOf(
        "It is not dangerous, but it is rarely useful on its own. It erases the codes, the freeze frame and the readiness monitors.",
        "If the fault is still there the code comes straight back, and the app tells you which of those happened.",
        "Clearing the readiness monitors means an emissions test cannot pass until you have driven enough for them to run again.",
        "The full read is always saved to a file before anything is erased, so the evidence survives.",
    )),
    HelpTopic("What does the app send anywhere?", listOf(
        "Nothing, unless you set up a Nostr key and press Back up.",
        "There is no account, no server of ours and no analytics.",
        "A backup is encrypted to your own key before it leaves the phone, and the raw recordings are never uploaded.",
        "Location is never used. The app has no location permission at all.",
    )),
)

/**
 * The caller supplies the recorder state and both actions, so the screen can be previewed or
 * reused without the recorder. contentPadding goes straight into the list, so the caller's insets
 * become padding inside the scrolling area rather than around it.
 */
@Composable
fun HelpScreen(
    state: RecorderState,
    onCopyDiagnostics: (String) -> Unit,
    onOpenUrl: (String) -> Unit,
    contentPadding: PaddingValues,
) {
    // spacedBy(12.dp) inserts a fixed gap between every pair of items, including the empty items
    // at either end.
    LazyColumn(
        Modifier.fillMaxWidth(),
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Draws nothing, but since spacing falls between items, it pushes the first card 12.dp
        // below the top padding.
        item { }

        item {
            // The steps are plain text in a fixed order. Renumbering is done by hand in the first
            // argument of each Step.
            SectionCard {
                Label("Getting started")
                Step(1, "Pair the adapter in Android's Bluetooth settings, and switch the ignition on. The salmon swatch on the Connect tab tells you the phone can see it.")
                Step(2, "Open the Connect tab and press Connect. Choose the adapter you paired.")
                Step(3, "On the Gauges tab press Jig or Cable. Jig answers without the engine running, which is what you want for a first test.")
                Step(4, "When the values move, press Start recording. A CSV appears in the export folder, and you can switch off the phone.")
                Step(5, "Import the file at telltale.example into Recharts for graphs and mock-ups, or the bigger backtest work in notebookLM.")
            }
        }

        // Items are addressed only by index. That is enough for a list that never changes at run
        // time, and each TopicCard keeps its own open flag.
        items(TROUBLESHOOTING.size) { TopicCard(TROUBLESHOOTING[it]) }

        // Receives the same state and callbacks as the screen, unchanged, so the report reflects
        // whatever state the screen was last composed with.
        item { SupportCard(state, onCopyDiagnostics, onOpenUrl) }

        // Same device at the bottom: a zero-height item that earns one more 12.dp gap after the
        // support card.
        item { }
    }
}

/**
 * Numbered line for the getting-started card.
 */
@Composable
private fun Step(number: Int, text: String) {
    // The number and its text sit side by side. The text gets the width left after the number, so
    // a long step wraps under its own first word, not under the number.
    Row(Modifier.padding(vertical = 3.dp)) {
        // The 8.dp end padding on the number is the only gap between number and text.
        Text("$number.", Modifier.padding(end = 8.dp),
            color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium)
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun TopicCard(topic: HelpTopic) {
    // The flag lives in remember, so it survives recomposition but not leaving composition. A card
    // scrolled out of the lazy list and disposed, or a configuration change, brings it back
    // closed.
    var open by remember { mutableStateOf(false) }
    // The whole card is the click target, header and bullets alike, so tapping an open answer also
    // closes it.
    SectionCard(Modifier.clickable { open = !open }) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the question all the width the chevron does not need, so a long
            // question wraps instead of pushing the icon off the edge.
            Text(topic.question, Modifier.weight(1f), fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyLarge)
            // The icon follows the flag: ExpandLess while the answer is shown, ExpandMore while it
            // is hidden.
            Icon(if (open) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The answer is composed only while open. A closed card is just its header row.
        if (open) {
            Spacer(Modifier.height(8.dp))
            // One bullet per answer string, in list order.
            topic.answer.forEach { Bullet(it) }
        }
    }
}

/**
 * Two full-width 48.dp buttons: one builds and hands off the report, the other opens the issue
 * tracker.
 */
@Composable
private fun SupportCard(
    state: RecorderState,
    onCopyDiagnostics: (String) -> Unit,
    onOpenUrl: (String) -> Unit,
) {
    SectionCard {
        Label("Support")
        Spacer(Modifier.height(6.dp))
        Text("There is no support desk behind this app. Problems are tracked in the open, on the project's issue tracker, and a report with the details below attached is worth ten without them.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(12.dp))
        // diagnostics runs inside the click lambda, so the report is built only on a tap, not on
        // every recomposition, from the state this card last received.
        OutlinedButton(onClick = { onCopyDiagnostics(diagnostics(state)) },
            Modifier.fillMaxWidth().height(48.dp), shape = RoundedCornerShape(10.dp)) {
            Icon(Icons.Filled.Assignment, null, Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text("Copy diagnostics")
        }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(onClick = { onOpenUrl(ISSUES_URL) },
            Modifier.fillMaxWidth().height(48.dp), shape = RoundedCornerShape(10.dp)) {
            Icon(Icons.Filled.BugReport, null, Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text("Report a problem")
        }
        Spacer(Modifier.height(10.dp))
        // Describes what diagnostics writes. When the report gains or loses a line, this text has
        // to be changed to match.
        Text("What gets copied: app and Android version, phone model, the adapter's own identification, the protocol in use, and the error counters. No VIN, no location, no keys, and nothing from your recordings.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    }
}

/** The report. Pointedly empty of anything identifying the vehicle or the journey. */
private fun diagnostics(state: RecorderState): String = buildString {
    // Name and version come from BuildConfig, not from the installed package.
    appendLine("Telltale ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
    // Release string and SDK number from the running system, for example "Android 14 (API 34)".
    appendLine("Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
    appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}")
    appendLine("Status: ${state.status}")
    // Added only when the message has non-whitespace content, so a state with no message adds no
    // empty line.
    if (state.message.isNotBlank()) appendLine("Message: ${state.message}")
    // ifBlank replaces an empty or whitespace-only banner with "unknown", so this line is always
    // present. Protocol below works the same way.
    appendLine("Adapter reports: ${state.banner.ifBlank { "unknown" }}")
    appendLine("Protocol: ${state.protocol.ifBlank { "unknown" }}")
    appendLine("Multi-PID batching: ${if (state.batching) "yes" else "no"}")
    // Locale.US fixes the decimal point. A rate of 12.34 prints as "12.3" even on a phone whose
    // locale writes decimals with a comma.
    appendLine(String.format(Locale.US, "Reads per second: %.1f", state.pollsPerSecond))
    appendLine("Adapter errors: ${state.adapterErrors}")
    appendLine("Rows this session: ${state.rows}")
    // Counts the entries of state.values whose value is non-null. For example, 20 entries with 6
    // still null gives 14.
    val answering = state.values.count { it.value != null }
    appendLine("Supported signals answering: $answering")
    // The transcript section appears only when there is at least one line. A blank line separates
    // it from the counters, and each transcript line is indented two spaces.
    if (state.adapterTranscript.isNotEmpty()) {
        appendLine()
        appendLine("Last exchange with the adapter:")
        state.adapterTranscript.forEach { appendLine("  $it") }
    }
}
