/*
 * Writes one recording session as a CSV file in the log store, in the form LogAnalysis reads: a
 * `timestamp_ms,event,<signal keys>` header with a column for every signal, one row per poll round
 * with blanks where a signal was not read or did not answer, a `# vin: <VIN>` comment once the car
 * has named itself, and a last `# ended: <reason>` comment. Comments may appear anywhere, because
 * LogAnalysis skips every line that starts with '#'. Each line is flushed at once so the file is
 * whole up to the last round if the app dies.
 */
package ee.alnoria.obdlogger.log

import android.content.Context
import ee.alnoria.obdlogger.obd.Signals
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One drive log, created as `drive-yyyyMMdd-HHmmss.csv`. The "drive-" prefix is neither
 * "faults-" nor "battery-", so [LogFile.kind] calls it a drive.
 */
class DriveLog(context: Context) {

    /** The file being written. */
    val file: File = File(LogFiles.dir(context).apply { mkdirs() },
        "drive-${SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())}.csv")

    private val out = file.bufferedWriter()

    init {
        line("timestamp_ms,event," + Signals.EVERYTHING.joinToString(",") { it.key })
    }

    /** Tags the file with the car's VIN. */
    fun vin(vin: String) = line("# vin: $vin")

    /**
     * One poll round. [event] is "crank", "parked" or empty; each value is written with its
     * signal's decimals, and a missing one leaves its column blank.
     */
    fun row(timeMs: Long, event: String, values: Map<String, Double?>) =
        line("$timeMs,$event," + Signals.EVERYTHING.joinToString(",") { s ->
            values[s.key]?.let { String.format(Locale.US, "%.${s.decimals}f", it) }.orEmpty()
        })

    /** Writes why the session ended as the last line and closes the file. */
    fun end(reason: String) {
        runCatching { line("# ended: ${reason.replace('\n', ' ')}") }
        runCatching { out.close() }
    }

    private fun line(text: String) {
        out.write(text)
        out.newLine()
        out.flush()
    }
}
