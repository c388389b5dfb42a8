/*
 * PerformanceDetector's rules: a standing start timed from a speed trace to 60 mph, 100 km/h and
 * the strip markers; runs that stop, pause or start rolling; and the 60-100 km/h roll-on window.
 */
package ee.alnoria.obdlogger

import ee.alnoria.obdlogger.drive.PerformanceDetector
import ee.alnoria.obdlogger.drive.PerformanceRun
import ee.alnoria.obdlogger.drive.RollOnRun
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PerformanceTest {
    private val detector = PerformanceDetector()

    /** Samples every 500 ms from [fromMs]; returns the runs the detector reported. */
    private fun drive(fromMs: Long, speeds: List<Double>): List<PerformanceRun> =
        speeds.mapIndexedNotNull { i, v -> detector.onSample(fromMs + 500L * i, v) }

    /** Speeds 10 km/h apart per second (5 per 500 ms sample) from [from] to [to]. */
    private fun ramp(from: Int, to: Int) = (if (to >= from) from..to step 5 else from downTo to step 5).map { it.toDouble() }

    @Test
    fun standingStartIsTimedToEveryMarker() {
        // Constant 10 km/h per second: 100 km/h at 10 s, the eighth mile at 12.03 s and the
        // quarter at 17.02 s and 170.2 km/h, where the run ends.
        val run = drive(1_000, ramp(0, 200)).single()
        assertEquals(1_000L, run.startedAt)
        assertEquals(9.65606, run.to60mphSeconds!!, 1e-9)
        assertEquals(10.0, run.to100kmhSeconds!!, 1e-9)
        assertEquals(12.035, run.eighthMileSeconds!!, 0.02)
        assertEquals(120.35, run.eighthMileSpeedKmh!!, 0.2)
        assertEquals(17.020, run.quarterMileSeconds!!, 0.02)
        assertEquals(170.2, run.quarterMileSpeedKmh!!, 0.2)
    }

    @Test
    fun stoppedPausedAndRollingRuns() {
        // Up to 50 km/h and back to a stop: nothing worth reporting.
        assertEquals(emptyList<PerformanceRun>(), drive(1_000, ramp(0, 50) + ramp(45, 0)))
        // A fresh start to 110 km/h, then no sample for 6 s: the run ends with what it has.
        val paused = drive(20_000, ramp(0, 110)) + listOfNotNull(detector.onSample(37_000, 110.0))
        assertEquals(10.0, paused.single().to100kmhSeconds!!, 1e-9)
        assertNull(paused.single().eighthMileSeconds)
        // Already rolling when the samples begin: never a standing start.
        assertEquals(emptyList<PerformanceRun>(), drive(60_000, ramp(30, 200)))
        // So slow that every time passes its plausible limit: dropped.
        val slow = (0..240).mapNotNull { detector.onSample(200_000L + 500L * it, it * 0.75) }
        assertEquals(emptyList<PerformanceRun>(), slow)
    }

    @Test
    fun rollOnTimesSixtyToHundredAndDisarmsBelowTheWindow() {
        fun roll(vararg samples: Pair<Long, Double>) = samples.mapNotNull { (t, v) -> detector.onSampleRollOn(t, v) }
        // A dip to 57 km/h keeps it armed.
        val run = roll(10_000L to 60.0, 11_000L to 70.0, 12_000L to 57.0, 13_000L to 80.0, 14_200L to 100.0).single()
        assertEquals(listOf(10_000L, 60.0, 100.0), listOf(run.startedAt, run.fromKmh, run.toKmh))
        assertEquals(4.2, run.seconds, 1e-9)
        // Below 55 km/h disarms, so the clock restarts on the next sample in the window.
        assertEquals(
            listOf(22_000L to 2.0),
            roll(20_000L to 65.0, 21_000L to 50.0, 22_000L to 70.0, 24_000L to 101.0).map { it.startedAt to it.seconds },
        )
        // Never armed above the window; too quick to be believed.
        assertEquals(emptyList<RollOnRun>(), roll(30_000L to 105.0, 31_000L to 120.0, 40_000L to 99.0, 40_300L to 100.0))
    }
}
