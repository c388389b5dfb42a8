/*
 * Folds finished acceleration and roll-on runs into one immutable record that keeps the lowest
 * time seen for each measure. Each `with` call returns a new copy, so callers must keep the
 * returned value. A null field means no time has been recorded yet, and only `with(run)`
 * increments `runs`.
 */
package ee.alnoria.obdlogger.drive

/** Personal bests accumulated from [PerformanceRun]s and [RollOnRun]s. */
data class PerformanceBests(
    val to60mph: Double? = null,
    val to100kmh: Double? = null,
    val eighthMile: Double? = null,
    val quarterMile: Double? = null,
    val quarterMileSpeedKmh: Double? = null,
    val rollOn60to100: Double? = null,
    val runs: Int = 0,
) {
    /**
     * The trap speed is compared against the stored quarter-mile time from before the copy. It is
     * replaced only when this run is strictly faster, so a tie keeps the old speed; e.g. stored
     * 13.2 s and run 12.9 s takes the run's speed.
     */
    fun with(run: PerformanceRun): PerformanceBests = copy(
        to60mph = best(to60mph, run.to60mphSeconds),
        to100kmh = best(to100kmh, run.to100kmhSeconds),
        eighthMile = best(eighthMile, run.eighthMileSeconds),
        quarterMile = best(quarterMile, run.quarterMileSeconds),
        quarterMileSpeedKmh = if (run.quarterMileSeconds != null &&
            (quarterMile == null || run.quarterMileSeconds < quarterMile)
        ) {
            run.quarterMileSpeedKmh
        } else {
            quarterMileSpeedKmh
        },
        runs = runs + 1,
    )

    fun with(roll: RollOnRun): PerformanceBests =
        copy(rollOn60to100 = best(rollOn60to100, roll.seconds))

    val isEmpty: Boolean
        get() = to60mph == null && to100kmh == null && eighthMile == null &&
            quarterMile == null && rollOn60to100 == null

    /**
     * A null candidate leaves the current value unchanged, and a null current accepts any
     * candidate; e.g. best(5.1, 4.8) gives 4.8 and best(null, 4.8) gives 4.8.
     */
    private fun best(current: Double?, candidate: Double?): Double? = when {
        candidate == null -> current
        current == null -> candidate
        else -> minOf(current, candidate)
    }
}
