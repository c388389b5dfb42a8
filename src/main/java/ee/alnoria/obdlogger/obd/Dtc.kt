/*
 * Describes one trouble code: its kind, its system and whether it is generic.
 */
package ee.alnoria.obdlogger.obd

data class Dtc(
    val code: String,
    val kind: DtcKind,
    val description: String,
    val system: String,
    val generic: Boolean,
)
