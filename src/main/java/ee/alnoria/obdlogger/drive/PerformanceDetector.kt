/*
 * Turns a stream of timestamped speed samples into standing-start runs and 60→100 km/h roll-on
 * times, using two independent state machines in one instance. `onSample` keeps the previous
 * sample so it can interpolate crossing instants and integrate distance. It returns a
 * PerformanceRun only on the sample that ends a run. `onSampleRollOn` arms when speed enters the
 * roll-on window and reports when speed reaches the upper limit. Both expect samples in increasing
 * time order, and a null speed is ignored without touching any state.
 */
package ee.alnoria.obdlogger.drive

/**
 * Watches live samples and detects drag-strip style run-ups.
 *
 * Run capture rules:
 *  - start when speed crosses 0.5 km/h upward from a stationary state;
 *  - record 0–60 mph (96.5606 km/h) and 0–100 km/h crossing times;
 *  - integrate speed to detect ⅛- and ¼-mile crossing times AND the speed at that moment;
 *  - finish the run as soon as a quarter mile is complete, or if the vehicle
 *    returns to ~0 km/h, or if the run lasts too long, or if no samples have
 *    arrived for too long.
 */
class PerformanceDetector {

    /**
     * True from a detected standing start until `finish()`. The crossing fields below are reset
     * only when a new run starts.
     */
    private var running = false
    private var startedAt = 0L
    private var distanceMetres = 0.0
    private var to60mph: Double? = null
    private var to100kmh: Double? = null
    private var eighthSeconds: Double? = null
    private var eighthSpeed: Double? = null
    private var quarterSeconds: Double? = null
    private var quarterSpeed: Double? = null

    /**
     * Holds the last non-null sample. A previousTime of 0 means no sample yet, so the first sample
     * only seeds these fields.
     */
    private var previousSpeed = 0.0
    private var previousTime = 0L

    /** Returns a finished [PerformanceRun] when one has just completed, otherwise null. */
    fun onSample(timeMs: Long, speedKmh: Double?): PerformanceRun? {
        if (speedKmh == null) return null
        val speed = speedKmh
        val prevSpeed = previousSpeed
        val prevTime = previousTime
        previousSpeed = speed
        previousTime = timeMs

        if (prevTime == 0L) return null
        val dt = (timeMs - prevTime) / 1000.0
        // A non-increasing timestamp or a gap over 5 s ends any run in progress; e.g. samples 6 s
        // apart finish the run with whatever crossings it already has.
        if (dt <= 0.0 || dt > MAX_GAP_SECONDS) {
            // Don't carry a run across a long gap.
            return finishIfStarted()
        }

        if (!running) {
            // The previous speed must be at or below 0.5 km/h, so a car that is already rolling
            // never starts a run.
            if (prevSpeed <= STANDING_KMH && speed > STANDING_KMH) {
                running = true
                // Interpolate when speed first crossed zero.
                startedAt = interpolateTime(prevTime, timeMs, prevSpeed, speed, 0.0).toLong()
                distanceMetres = 0.0
                to60mph = null
                to100kmh = null
                eighthSeconds = null
                eighthSpeed = null
                quarterSeconds = null
                quarterSpeed = null
            }
            // The starting step adds no distance; integration begins with the next sample.
            return null
        }

        // Both times are measured from startedAt, so every interpolated crossing shares the run's
        // zero.
        val startElapsedPrev = (prevTime - startedAt) / 1000.0
        val startElapsedNow = (timeMs - startedAt) / 1000.0

        // Interpolate crossing times inside this dt.
        if (to60mph == null && prevSpeed < SIXTY_MPH_KMH && speed >= SIXTY_MPH_KMH) {
            // Linear in speed; e.g. 90 km/h at 6.0 s and 100 km/h at 6.5 s gives 6.0 + 0.5 ×
            // 6.5606 / 10 ≈ 6.33 s.
            to60mph = interpolateElapsed(
                startElapsedPrev, startElapsedNow, prevSpeed, speed, SIXTY_MPH_KMH,
            )
        }
        if (to100kmh == null && prevSpeed < HUNDRED_KMH && speed >= HUNDRED_KMH) {
            to100kmh = interpolateElapsed(startElapsedPrev, startElapsedNow, prevSpeed, speed, HUNDRED_KMH)
        }

        // Trapezoidal distance integration. Both strip targets are checked on
        // every step, so a single step can cross the 1/8- and ¼-mile markers.
        val prevDistance = distanceMetres
        // Uses the mean speed in m/s; e.g. 36 and 54 km/h over 0.5 s adds 12.5 × 0.5 = 6.25 m.
        val avgKmh = (prevSpeed + speed) / 2.0
        distanceMetres += (avgKmh / 3.6) * (dt)
        // Time and speed at the marker are interpolated against distance rather than time, between
        // this step's start and end.
        if (eighthSeconds == null && prevDistance < EIGHTH_MILE_M && distanceMetres >= EIGHTH_MILE_M) {
            eighthSeconds = interpolateElapsed(
                startElapsedPrev, startElapsedNow, prevDistance, distanceMetres, EIGHTH_MILE_M,
            )
            eighthSpeed = interpolateValue(
                prevDistance, distanceMetres, prevSpeed, speed, EIGHTH_MILE_M,
            )
        }
        if (quarterSeconds == null && prevDistance < QUARTER_MILE_M && distanceMetres >= QUARTER_MILE_M) {
            // Crossed a quarter mile this step — interpolate the exact time and
            // closing speed, and finish the run.
            quarterSeconds = interpolateElapsed(startElapsedPrev, startElapsedNow, prevDistance, distanceMetres, QUARTER_MILE_M)
            quarterSpeed = interpolateValue(prevDistance, distanceMetres, prevSpeed, speed, QUARTER_MILE_M)
            // Returns at once, so the stop and timeout checks below are skipped for this sample.
            return finish()
        }

        // End conditions without a completed quarter mile.
        // Dropping to 0.5 km/h or below, or passing 60 s, closes the run. Any sprint or
        // eighth-mile time already captured is still reported.
        if (speed <= STANDING_KMH || startElapsedNow > MAX_RUN_SECONDS) return finish()

        return null
    }

    private fun finishIfStarted(): PerformanceRun? = if (running) finish() else null

    /**
     * `running` is cleared first, so a run with no plausible times is dropped and the detector
     * waits for the next standing start. Times over 30 s (sprint, quarter) or 20 s (eighth) become
     * null, and each trap speed is dropped together with its time.
     */
    private fun finish(): PerformanceRun? {
        running = false
        val result = PerformanceRun(
            startedAt = startedAt,
            to60mphSeconds = to60mph?.takeIf { it <= MAX_PLAUSIBLE_SPRINT },
            to100kmhSeconds = to100kmh?.takeIf { it <= MAX_PLAUSIBLE_SPRINT },
            eighthMileSeconds = eighthSeconds?.takeIf { it <= MAX_PLAUSIBLE_EIGHTH },
            eighthMileSpeedKmh = eighthSpeed?.takeIf { (eighthSeconds ?: 0.0) <= MAX_PLAUSIBLE_EIGHTH },
            quarterMileSeconds = quarterSeconds?.takeIf { it <= MAX_PLAUSIBLE_QUARTER },
            quarterMileSpeedKmh = quarterSpeed?.takeIf { (quarterSeconds ?: 0.0) <= MAX_PLAUSIBLE_QUARTER },
        )
        return if (result.hasAnything) result else null
    }

    /** Interpolate the elapsed time at which speed crosses [target] between two samples. */
    private fun interpolateElapsed(
        t0: Double, t1: Double, s0: Double, s1: Double, target: Double,
    ): Double {
        // Equal endpoint values would divide by zero, so the later time is returned. The same
        // function also interpolates over distance.
        if (s1 == s0) return t1
        return (t1 - t0) * (target - s0) / (s1 - s0) + t0
    }

    /** Interpolate any quantity (e.g. speed) at the moment [targetX] is crossed, between two samples. */
    private fun interpolateValue(
        x0: Double, x1: Double, y0: Double, y1: Double, targetX: Double,
    ): Double {
        if (x1 == x0) return y1
        return (y1 - y0) * (targetX - x0) / (x1 - x0) + y0
    }

    /**
     * Same straight line as interpolateElapsed, but on absolute millisecond timestamps; the caller
     * truncates the result to Long.
     */
    private fun interpolateTime(
        t0: Long, t1: Long, s0: Double, s1: Double, target: Double,
    ): Double {
        if (s1 == s0) return t1.toDouble()
        return t0 + (t1 - t0) * (target - s0) / (s1 - s0)
    }

    /** Roll-on timer state ([ROLL_ON_FROM]→[ROLL_ON_TO]). */
    private var rollStartedAt: Long? = null
    /**
     * rollStartedAt, in ms, doubles as the armed flag, while rollStartSeconds holds the same instant
     * in seconds for elapsed arithmetic.
     */
    private var rollStartSeconds = 0.0

    /**
     * Returns a [RollOnRun] when the vehicle, armed between [ROLL_ON_FROM] and
     * [ROLL_ON_TO], reaches [ROLL_ON_TO] within a plausible time; otherwise null.
     */
    fun onSampleRollOn(timeMs: Long, speedKmh: Double?): RollOnRun? {
        if (speedKmh == null) return null

        // Dropped below the roll-on window — abandon.
        if (speedKmh < ROLL_ON_FROM - ROLL_ON_HYSTERESIS) {
            // Speed below 55 km/h disarms. Between 55 and 60 km/h an armed roll survives, so small
            // dips don't reset it.
            rollStartedAt = null
            return null
        }

        // Arm a run when we are between ROLL_ON_FROM and ROLL_ON_TO.
        if (rollStartedAt == null && speedKmh >= ROLL_ON_FROM && speedKmh < ROLL_ON_TO) {
            // Arms on the first sample inside [60, 100). The clock starts at that sample, not at
            // an interpolated 60 km/h crossing.
            rollStartedAt = timeMs
            rollStartSeconds = timeMs / 1000.0
            return null
        }

        // If not armed here, speed is at or above 100 km/h or in the 55–60 band, so there is
        // nothing to time.
        val startedAt = rollStartedAt ?: return null

        // Completion: just crossed the target speed.
        if (speedKmh >= ROLL_ON_TO) {
            rollStartedAt = null
            val elapsedSec = (timeMs / 1000.0) - rollStartSeconds
            // Reports only times from 0.5 s to 60 s; e.g. armed at 10.0 s and reaching 100 km/h at
            // 14.2 s gives 4.2 s. The roll is disarmed either way, so speed must re-enter the
            // window to arm again.
            return if (elapsedSec in 0.5..MAX_RUN_SECONDS) {
                RollOnRun(startedAt, ROLL_ON_FROM, ROLL_ON_TO, elapsedSec)
            } else null
        }

        // Give up if we've been armed too long.
        if ((timeMs / 1000.0) - rollStartSeconds > MAX_RUN_SECONDS) {
            // After 60 s armed without reaching 100 km/h, the roll disarms. The next in-window
            // sample re-arms it and restarts the clock.
            rollStartedAt = null
        }

        return null
    }

    companion object {
        const val SIXTY_MPH_KMH = 96.5606
        const val HUNDRED_KMH = 100.0
        const val EIGHTH_MILE_M = 1609.344 / 8.0   // 201.168 m  (~660 ft)
        const val QUARTER_MILE_M = 1609.344 / 4.0  // 402.336 m  (~1320 ft)
        /**
         * Shared threshold: a start needs speed to go from ≤0.5 to >0.5 km/h, and returning to
         * ≤0.5 km/h ends a run.
         */
        const val STANDING_KMH = 0.5
        private const val MAX_GAP_SECONDS = 5.0
        private const val MAX_RUN_SECONDS = 60.0
        const val ROLL_ON_FROM = 60.0
        const val ROLL_ON_TO = 100.0
        private const val ROLL_ON_HYSTERESIS = 5.0
        /** Longer times are discarded as implausible. */
        private const val MAX_PLAUSIBLE_SPRINT = 30.0
        private const val MAX_PLAUSIBLE_EIGHTH = 20.0
        private const val MAX_PLAUSIBLE_QUARTER = 30.0
    }
}
