/*
 * Builds a one-line sentence from an alert event: label, direction, threshold and current value.
 * Whole numbers print without decimals, and other values print with at most two decimals and no
 * trailing zeros, so 2.10 becomes 2.1.
 */
@file:JvmName("AlertEngineKt")

package ee.alnoria.obdlogger.drive

import java.util.Locale

/** "Coolant is above 110 °C (now 114 °C)" */
fun AlertEvent.describe(): String {
    val direction = if (kind == AlertKind.MINIMUM) "below" else "above"
    return "${signal.label} is $direction ${threshold.trim()} ${signal.unit}".trim() +
        " (now ${value.trim()} ${signal.unit})".trimEnd()
}

/** "2.1" rather than "2.1000000000000001" or "2.0". */
private fun Double.trim(): String =
    if (this == toLong().toDouble()) toLong().toString()
    else String.format(Locale.US, "%.2f", this).trimEnd('0').trimEnd('.')
