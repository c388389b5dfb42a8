/*
 * Holds one battery analysis result: drives, cranks, findings and a headline.
 */
package ee.alnoria.obdlogger.analysis

data class BatteryReport(
    val generatedAt: Long,
    val drives: List<DriveStats>,
    val cranks: List<CrankEvent>,
    val findings: List<Finding>,
    val vin: String,
    val spanDays: Double,
    val totalRows: Int,
    val headline: String,
    val worst: Severity,
) {
    /**
     * Depends only on drives, so cranks or findings alone count as no data.
     */
    val hasData: Boolean get() = drives.isNotEmpty()
}
