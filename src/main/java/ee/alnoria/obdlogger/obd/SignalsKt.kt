@file:JvmName("SignalsKt")

package ee.alnoria.obdlogger.obd

import ee.alnoria.obdlogger.units.Quantity

/** Builds a mode-01 signal; the PID byte is the last two hex digits of the command. */
internal fun pid01(
    key: String,
    label: String,
    shortLabel: String,
    unit: String,
    quantity: Quantity,
    pid: Int,
    nBytes: Int,
    decimals: Int,
    gaugeMin: Double,
    gaugeMax: Double,
    decode: (IntArray) -> Double,
): Signal = Signal(
    key = key,
    label = label,
    shortLabel = shortLabel,
    unit = unit,
    quantity = quantity,
    request = "01%02X".format(pid),
    pid = pid,
    bytes = nBytes,
    decimals = decimals,
    gaugeMin = gaugeMin,
    gaugeMax = gaugeMax,
    decode = decode,
)
