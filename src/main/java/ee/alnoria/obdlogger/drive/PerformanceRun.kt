/*
 * Holds one standing-start run's interpolated crossing times and trap speeds. Any measure the run
 * never reached, or that was judged implausible, stays null.
 */
package ee.alnoria.obdlogger.drive

/**
 * A single detected drag-style run-up — e.g. a 0–100 km/h acceleration.
 *
 * Times are seconds from the moment the run started (speed crossed 0 km/h).
 * Speeds are in km/h.
 */
data class PerformanceRun(
    val startedAt: Long,
    val to60mphSeconds: Double? = null,
    val to100kmhSeconds: Double? = null,
    val eighthMileSeconds: Double? = null,
    val eighthMileSpeedKmh: Double? = null,
    val quarterMileSeconds: Double? = null,
    val quarterMileSpeedKmh: Double? = null,
) {
    /**
     * Trap speeds are ignored here, since each speed is kept only alongside its time.
     */
    val hasAnything: Boolean
        get() = to60mphSeconds != null || to100kmhSeconds != null ||
            eighthMileSeconds != null || quarterMileSeconds != null
}
