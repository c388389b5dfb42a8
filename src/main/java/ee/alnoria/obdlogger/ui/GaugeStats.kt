package ee.alnoria.obdlogger.ui

/** Min, max and mean over a number of samples. */
data class GaugeStats(val min: Double, val max: Double, val mean: Double, val samples: Int)
