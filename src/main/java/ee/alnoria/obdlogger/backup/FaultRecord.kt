/*
 * Pairs a fault file's name with its text content, both as plain strings.
 */
package ee.alnoria.obdlogger.backup

data class FaultRecord(
    val fileName: String,
    val text: String
)
