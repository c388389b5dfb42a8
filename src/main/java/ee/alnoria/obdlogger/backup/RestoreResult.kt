/*
 * Restore outcome; the restored data and the saved file name stay null unless supplied.
 */
package ee.alnoria.obdlogger.backup

data class RestoreResult(
    val ok: Boolean,
    val summary: String,
    val restored: RestoredBackup? = null,
    val savedFile: String? = null
)
