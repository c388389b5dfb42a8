/*
 * Keeps running sums of x, y, x² and xy so points can be added one at a time without storing them,
 * and computes the slope from those sums when asked.
 */
package ee.alnoria.obdlogger.analysis

/** Minimal least-squares line y = a + b*x. */
class LinearFit {
    private var n = 0
    private var sx = 0.0
    private var sy = 0.0
    private var sxx = 0.0
    private var sxy = 0.0
    fun add(x: Double, y: Double) {
        n++; sx += x; sy += y; sxx += x * x; sxy += x * y
    }
    /** Slope scaled by 1000, or null if too few points or not enough spread. */
    fun slopeMilliVoltsPerHour(): Double? {
        if (n < 6) return null
        val denom = n * sxx - sx * sx
        if (denom == 0.0) return null
        // Require real variance in x, else slope is meaningless.
        val varX = sxx / n - (sx / n) * (sx / n)
        // Variance of 0.25 or less means the x values spread less than 0.5 in standard deviation.
        if (varX <= 0.25) return null
        // Ordinary least-squares slope: (n·Σxy − Σx·Σy) / (n·Σx² − (Σx)²).
        val slope = (n * sxy - sx * sy) / denom
        return slope * 1000.0
    }
    val count: Int get() = n
}
