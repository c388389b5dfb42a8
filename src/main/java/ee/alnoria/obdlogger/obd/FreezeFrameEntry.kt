/*
 * One value of a freeze frame, already formatted with its unit for display.
 */
package ee.alnoria.obdlogger.obd

/** A freeze-frame reading: the signal's [label] and its [value] with unit, e.g. `812 rpm`. */
data class FreezeFrameEntry(
    val label: String,
    val value: String,
)
