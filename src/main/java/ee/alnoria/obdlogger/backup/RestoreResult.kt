/*
 * Restore outcome; the restored data and the saved file name stay null unless supplied.
 */
package ee.alnoria.obdlogger.backup

data class RestoreResult(
    val ok: Boolean,
    val message: String,
    val payload: RestoredBackup? = null,
    val savedFile: String? = null
)
