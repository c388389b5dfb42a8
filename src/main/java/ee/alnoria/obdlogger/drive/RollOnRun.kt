package ee.alnoria.obdlogger.drive

/**
 * A roll-on acceleration run over a speed band.
 *
 * @param startedAt time the run started
 * @param fromKmh speed at the start of the run
 * @param toKmh speed at the end of the run
 * @param seconds elapsed time of the run
 */
data class RollOnRun(val startedAt: Long, val fromKmh: Double, val toKmh: Double, val seconds: Double)
