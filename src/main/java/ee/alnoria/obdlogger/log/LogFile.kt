/*
 * Describes one stored log for the file list. The kind is taken from the filename prefix the
 * writer chose, and size and date are formatted for display.
 */
package ee.alnoria.obdlogger.log

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One file in the app's log store: a drive session, a battery read, or a
 * fault-code report. [kind] is derived from the filename prefix.
 */
data class LogFile(
    val file: File,
    val name: String,
    val sizeBytes: Long,
    val modified: Long,
) {
    val kind: LogKind
        get() = when {
            // Prefix matches are case-sensitive, and any other name counts as a drive log.
            name.startsWith("faults-", ignoreCase = false) -> LogKind.FAULTS
            name.startsWith("battery-", ignoreCase = false) -> LogKind.REPORT
            else -> LogKind.DRIVE
        }

    val sizeLabel: String
        get() = when {
            sizeBytes < 1024 -> "$sizeBytes B"
            // For example, 1536 bytes gives "2 kB", because 1.5 rounds half-up.
            sizeBytes < 1024 * 1024 -> "%.0f kB".format(Locale.US, sizeBytes / 1024.0)
            else -> "%.1f MB".format(Locale.US, sizeBytes / (1024.0 * 1024.0))
        }

    val dateLabel: String
        get() = SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault()).format(Date(modified))
}
