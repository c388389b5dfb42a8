/*
 * Writes a text report for every uncaught exception into a folder under the app's files directory,
 * and keeps only the newest few. install puts a handler in front of the existing default one; that
 * handler calls write and then passes the error on. write, last and clear all find reports through
 * files, which puts them newest first by the timestamp in each file name. headline takes a stored
 * report and picks out the first line of its stack trace.
 */
package ee.alnoria.obdlogger.diag

import android.content.Context
import android.os.Build
import ee.alnoria.obdlogger.BuildConfig
import ee.alnoria.obdlogger.service.Recorder
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Keeps the last few crashes on the phone, in full.
 *
 * [install] wraps the default uncaught-exception handler: it writes a report,
 * then hands the error on to the previous handler. The report carries the version and
 * build, the device, the connection state at the moment of death, and the last adapter
 * exchange.
 */
object CrashStore {

    private const val DIR = "crashes"
    private const val KEEP = 3

    /** Installs the writer in front of the current default handler. */
    fun install(context: Context) {
        val app = context.applicationContext
        // Read before the handler is replaced so the chain can continue; if there was no earlier
        // handler, nothing more happens after the report is written.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { write(app, thread, error) }
            // Because write runs inside runCatching, a failure while writing the report still lets
            // the error reach the previous handler.
            previous?.uncaughtException(thread, error)
        }
    }

    /** The newest report, or null when there has not been a crash. */
    fun last(context: Context): String? =
        files(context).firstOrNull()?.let { runCatching { it.readText() }.getOrNull() }

    /** Empties the store. */
    fun clear(context: Context) {
        files(context).forEach { runCatching { it.delete() } }
    }

    /**
     * listFiles returns null when the folder does not exist yet, and that becomes an empty list,
     * so last gives null and clear does nothing. Names sort newest first because the stamp is
     * zero-padded from year down to second.
     */
    private fun files(context: Context): List<File> {
        val dir = File(context.filesDir, DIR)
        return dir.listFiles { f -> f.name.endsWith(".txt") }
            ?.sortedByDescending { it.name }
            .orEmpty()
    }

    private fun write(context: Context, thread: Thread, error: Throwable) {
        val dir = File(context.filesDir, DIR).apply { mkdirs() }
        // Two crashes within the same second share this stamp, and so the same file name; the
        // later report replaces the earlier one.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        val trace = StringWriter().also { error.printStackTrace(PrintWriter(it)) }.toString()
        // If the recorder state cannot be read, the status lines and the adapter exchange are left
        // out of the report.
        val state = runCatching { Recorder.state.value }.getOrNull()

        val report = buildString {
            appendLine("Telltale ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
            appendLine("Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("When: $stamp")
            appendLine("Thread: ${thread.name}")
            if (state != null) {
                appendLine("Status: ${state.status}")
                appendLine("Message: ${state.message}")
                appendLine("Protocol: ${state.protocol}")
                appendLine("Adapter: ${state.adapterName} (${state.adapterAddress})")
                appendLine("Rows: ${state.rows}")
            }
            appendLine()
            appendLine(trace)
            if (state != null && state.adapterTranscript.isNotEmpty()) {
                appendLine("Last exchange with the adapter:")
                state.adapterTranscript.forEach { appendLine("  $it") }
            }
        }

        // The new file is already on disk when files runs on the next line, so it counts as one of
        // the KEEP survivors. For example, with three older reports present, this write leaves
        // four and the oldest is deleted.
        File(dir, "crash-$stamp.txt").writeText(report)
        // Keep only the newest reports.
        files(context).drop(KEEP).forEach { runCatching { it.delete() } }
    }

    /** First non-blank line after the report header, i.e. the top of the stack trace. */
    fun headline(report: String): String =
        report.lineSequence().dropWhile { !it.isBlank() }.firstOrNull { !it.isBlank() }?.trim().orEmpty()
}
