/*
 * Records one crank event, in which only the minimum voltage is always present.
 */
package ee.alnoria.obdlogger.analysis

data class CrankEvent(
    val at: Long,
    val voltsBefore: Double?,
    val voltsMin: Double,
    val voltsAfter: Double?,
    val ambientC: Double?,
    val durationMs: Long,
    val source: String,
)
