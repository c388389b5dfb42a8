/*
 * Keeps running statistics by returning a new instance for each reading, seeded by of.
 */
package ee.alnoria.obdlogger.service

/** Running min/max/mean for one signal. */
data class SignalStats(val min: Double, val max: Double, val sum: Double, val count: Int) {
    /**
     * Zero count yields 0.0 instead of NaN; sum 30, count 3 gives 10.
     */
    val mean: Double get() = if (count == 0) 0.0 else sum / count

    operator fun plus(v: Double) = SignalStats(
        minOf(min, v), maxOf(max, v), sum + v, count + 1
    )

    companion object {
        fun of(v: Double) = SignalStats(v, v, v, 1)
    }
}
