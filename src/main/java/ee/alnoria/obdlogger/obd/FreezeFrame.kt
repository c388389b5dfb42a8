/*
 * The conditions an ECU stored with a fault (mode 02), as ElmSession.readFreezeFrame reads them.
 */
package ee.alnoria.obdlogger.obd

/**
 * One freeze frame.
 */
data class FreezeFrame(
    /** The code that caused the frame to be stored, or null when the car did not say. */
    val triggerCode: String?,
    /** The values read from the frame, in the order they were asked. */
    val entries: List<FreezeFrameEntry>,
    /** Every reply seen while reading the frame, space-separated, kept for the report. */
    val raw: String,
)
