/*
 * Counts voltages into equal buckets between lo and hi, then reads percentiles back by walking the
 * cumulative counts.
 */
package ee.alnoria.obdlogger.analysis

/**
 * Fixed-width voltage histogram kept in constant memory. Bucket the charging-window
 * voltages of a log, then compare the distribution across logs.
 */
class VoltHistogram(
    private val lo: Double = 8.0,
    private val hi: Double = 17.0,
    private val buckets: Int = 180            // ~0.05 V per bucket
) {
    private val counts = IntArray(buckets)
    private var total = 0

    fun add(v: Double) {
        // Readings outside lo..hi are ignored rather than pinned to an edge
        if (v < lo || v > hi) return
        // With the defaults, 12.0 V gives (4/9)·179 = 79.6, which lands in bucket 79.
        val idx = (((v - lo) / (hi - lo)) * (buckets - 1)).toInt().coerceIn(0, buckets - 1)
        counts[idx]++
        total++
    }

    val samples get() = total

    /** Voltage at the given cumulative fraction (0..1); null if empty. P50 = typical charging V. */
    fun percentile(p: Double): Double? {
        if (total == 0) return null
        val target = (total * p).toInt().coerceIn(0, total - 1)
        var acc = 0
        // Returns the lower edge of the first bucket whose running count passes target. For 10
        // samples at p 0.5, that is the sixth sample.
        for (i in counts.indices) { acc += counts[i]; if (acc > target) return lo + (hi - lo) * i / (buckets - 1) }
        return hi
    }
}
