/*
 * Groups one DTC scan's codes by kind, with readiness, freeze frame and raw responses.
 */
package ee.alnoria.obdlogger.obd

/**
 * Everything one DTC scan can tell us.
 */
data class Diagnostics(
    val at: Long,
    val stored: List<Dtc>,
    val pending: List<Dtc>,
    val permanent: List<Dtc>,
    val readinessSinceCleared: Readiness?,
    val readinessThisCycle: Readiness?,
    val freezeFrame: FreezeFrame?,
    val raw: Map<String, String>,
) {
    /**
     * Rebuilt on each read, and a code found in two lists appears twice.
     */
    val all: List<Dtc> get() = stored + pending + permanent
    val hasFaults: Boolean get() = all.isNotEmpty()
}
