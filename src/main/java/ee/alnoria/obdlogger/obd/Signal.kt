package ee.alnoria.obdlogger.obd

import ee.alnoria.obdlogger.units.Quantity

/**
 * An OBD signal.
 *
 * [decode] maps the raw data bytes (A=data[0], …) to the value in [unit].
 */
data class Signal(
    val key: String,
    val label: String,
    val shortLabel: String,
    val unit: String,
    val quantity: Quantity,
    val request: String,
    val pid: Int?,
    val bytes: Int,
    val decimals: Int,
    val gaugeMin: Double,
    val gaugeMax: Double,
    val decode: (IntArray) -> Double,
)
