/*
 * Holds the summary numbers for one logged drive, including charging and parking voltages, coolant
 * peak and crank events, and derives its duration and whether a real drive happened.
 */
package ee.alnoria.obdlogger.analysis

data class DriveStats(
    val fileName: String,
    val startedAt: Long,
    val endedAt: Long,
    val rows: Int,
    val vin: String,
    val distanceKm: Double,
    val maxSpeedKmh: Double,
    val engineRunSeconds: Double,
    val idleSeconds: Double,
    /** Median and 5th/95th percentiles of the charging voltage. */
    val chargingMedianV: Double?,
    val chargingP5V: Double?,
    val chargingP95V: Double?,
    val chargingSeconds: Double,
    val restVoltage: Double?,
    val restAfterHours: Double?,
    val parkDriftMvPerHour: Double?,
    val maxCoolantC: Double?,
    val ambientC: Double?,
    val cranks: List<CrankEvent>,
) {
    /**
     * The timestamps are taken as milliseconds, so 90000 between start and end gives 90.0 seconds.
     */
    val durationSeconds: Double get() = (endedAt - startedAt) / 1000.0
    /** A "real" drive: the car moved more than 0.2 km or the engine ran for over a minute. */
    val drove: Boolean get() = distanceKm > 0.2 || engineRunSeconds > 60.0
}
