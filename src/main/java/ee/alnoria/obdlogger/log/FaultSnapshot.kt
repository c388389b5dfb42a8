/*
 * Writes a one-off fault-code report to a timestamped text file and returns that file. `write`
 * makes the logs directory, picks the filename and saves `render`'s output as UTF-8. `render`
 * builds the report in order: session header, the three code lists, the freeze frame if there is
 * one, readiness blocks, raw adapter replies, then a footer. The private `section` and `readiness`
 * helpers extend `StringBuilder`, so they append straight into `render`'s `buildString` receiver.
 * chunkedWords, below, is the greedy word wrap used to indent fault-code descriptions.
 */
package ee.alnoria.obdlogger.log

import android.content.Context
import ee.alnoria.obdlogger.BuildConfig
import ee.alnoria.obdlogger.obd.Diagnostics
import ee.alnoria.obdlogger.obd.Dtc
import ee.alnoria.obdlogger.obd.Readiness
import ee.alnoria.obdlogger.obd.SessionInfo
import ee.alnoria.obdlogger.obd.VinDecoder
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Renders a one-shot fault-code read into a single plain-text file under
 * getExternalFilesDir(null)/logs.
 */
object FaultSnapshot {

    /**
     * The filename has one-second resolution, so a second call within the same second reuses the
     * name and `writeText` replaces the earlier file.
     */
    fun write(
        context: Context,
        info: SessionInfo,
        diagnostics: Diagnostics,
        reason: String,
    ): File {
        val dir = LogFiles.dir(context)
        // Also creates any missing parent directories; when `logs` already exists this changes
        // nothing.
        dir.mkdirs()

        // One `Date` feeds both the filename stamp and the "Taken:" line, so the two always agree.
        val now = Date()
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(now)
        // The result looks like faults-<8 digits>-<6 digits>.txt, and the "faults-" prefix is what
        // `LogFile.kind` matches to classify the file as `FAULTS`.
        val file = File(dir, "faults-$stamp.txt")
        file.writeText(render(info, diagnostics, reason, now), Charsets.UTF_8)
        return file
    }

    fun render(
        info: SessionInfo,
        d: Diagnostics,
        reason: String,
        now: Date = Date(),
    ): String = buildString {
        // `Locale.US` keeps digits ASCII whatever the device language; the time zone is still the
        // device default.
        val iso = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now)

        appendLine("FAULT CODE READ")
        appendLine("=".repeat(60))
        appendLine("Taken:      $iso")
        appendLine("Reason:     $reason")
        appendLine("Tool:       ObdLogger ${BuildConfig.VERSION_NAME}")
        appendLine("Adapter:    ${info.banner.takeIf { it.isNotBlank() } ?: "unknown"}")
        appendLine("Protocol:   ${info.protocolNumber} ${info.protocolName}")
        // The VIN line is written only for a non-blank VIN, and "Vehicle:" only when at least one
        // of manufacturer or year decoded. For example, a null manufacturer with a year flagged
        // `yearInferred` prints just "model year N (inferred)".
        info.vin.takeIf { it.isNotBlank() }?.let { vin ->
            val decoded = VinDecoder.decode(vin)
            appendLine("VIN:        $vin")
            val year = decoded.modelYear?.let { y ->
                "model year $y" + if (decoded.yearInferred) " (inferred)" else ""
            }
            listOfNotNull(decoded.manufacturer, year).takeIf { it.isNotEmpty() }
                ?.let { appendLine("Vehicle:    ${it.joinToString(", ")}") }
        }
        appendLine()

        // --- what the ECU admitted to being wrong with, and when ---
        section("STORED CODES", d.stored, note = "The check engine light is driven by these.")
        // An empty list prints "None." and skips its note.
        section("PENDING CODES", d.pending, note = "Seen once, not yet confirmed.")
        section("PERMANENT CODES", d.permanent, note = "Cannot be cleared with a tool.")

        // --- state at the moment the fault was stored ---
        d.freezeFrame?.let { ff ->
            appendLine("FREEZE FRAME")
            appendLine("-".repeat(60))
            appendLine("The conditions the ECU recorded when the fault was stored.")
            ff.triggerCode?.let { appendLine("Belongs to code: $it") }
            for (entry in ff.entries) {
                // Padding labels to 28 columns aligns the values; a label of 28 characters or more
                // runs straight into its value with no gap.
                appendLine("  ${entry.label.padEnd(28)}${entry.value}")
            }
            appendLine()
        }

        // --- stated facts, not conclusions ---
        d.readinessSinceCleared?.let { readiness(it, "READINESS SINCE CODES CLEARED") }
        d.readinessThisCycle?.let { readiness(it, "READINESS THIS DRIVE CYCLE") }

        // --- raw bytes, kept so a decoding mistake here is recoverable ---
        appendLine("RAW RESPONSES")
        appendLine("-".repeat(60))
        appendLine("Kept so a decoding mistake in this tool stays recoverable.")
        // The freeze frame's raw reply is listed last, under the fixed key "freezeframe".
        for ((command, raw) in d.raw) appendLine("  $command: $raw")
        d.freezeFrame?.let { appendLine("  freezeframe: ${it.raw}") }
        appendLine()

        appendLine("Descriptions come from a built-in generic table. Manufacturer-specific")
        appendLine("codes are described by their structure only: check them against the make.")
    }

    private fun StringBuilder.section(
        title: String,
        codes: List<Dtc>,
        note: String,
    ) {
        appendLine(title)
        appendLine("-".repeat(60))
        if (codes.isEmpty()) {
            appendLine("None.")
            appendLine()
            return
        }
        appendLine(note)
        for (c in codes) {
            appendLine()
            // For example, code "P1234" with system "S" and `generic` false gives "  P1234  (S,
            // manufacturer-specific)"; generic codes omit the suffix.
            appendLine("  ${c.code}  (${c.system}" +
                (if (c.generic) "" else ", manufacturer-specific") + ")")
            // Wrapping at 66 plus the 4-space indent keeps description lines within 70 characters.
            for (line in c.description.chunkedWords(66)) appendLine("    $line")
        }
        appendLine()
    }

    private fun StringBuilder.readiness(r: Readiness, title: String) {
        appendLine(title)
        appendLine("-".repeat(60))
        appendLine("Check engine light: ${if (r.milOn) "ON" else "off"}")
        appendLine("Codes reported by the ECU: ${r.dtcCount}")
        appendLine("Engine type: ${if (r.compressionIgnition) "compression ignition (diesel)" else "spark ignition"}")
        // Only supported monitors get a completion status.
        for (m in r.supported) {
            appendLine("  ${m.name.padEnd(24)}${if (m.complete) "complete" else "NOT COMPLETE"}")
        }
        // Unsupported monitors are gathered from the full `monitors` list onto one comma-joined
        // line, which is skipped when there are none.
        val absent = r.monitors.filter { !it.supported }
        if (absent.isNotEmpty()) {
            appendLine("  Not fitted or not monitored: " +
                absent.joinToString(", ") { it.name })
        }
        // The verdict text comes from `Readiness` and is printed unchanged.
        appendLine(r.verdict)
        appendLine()
    }
}

/** Greedy word-wrap to a column width. */
fun String.chunkedWords(width: Int): List<String> {
    val words = split(" ")
    val lines = mutableListOf<String>()
    val line = StringBuilder()
    for (w in words) {
        when {
            line.isEmpty() -> line.append(w)
            // The +1 counts the joining space. A word longer than `width` gets its own line and is
            // never split. An empty string returns an empty list.
            line.length + 1 + w.length <= width -> line.append(' ').append(w)
            else -> { lines += line.toString(); line.clear(); line.append(w) }
        }
    }
    if (line.isNotEmpty()) lines += line.toString()
    return lines
}
