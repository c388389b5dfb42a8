/*
 * Turns signal readings into dashboard visuals: plot heights, gauge fill fractions, scale labels,
 * colours and one-line verdicts. gaugeColour holds the colour thresholds, and warningLamp reuses
 * them by checking which colour comes back, so it changes whenever gaugeColour does. verdictFor
 * repeats the same voltage and coolant bands as text, with extra resting-voltage steps at 12.6 and
 * 10.0. Only the two voltage signals and coolant are graded; every other signal gets the theme
 * primary colour and an empty verdict.
 */
package ee.alnoria.obdlogger.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import ee.alnoria.obdlogger.obd.Signal
import ee.alnoria.obdlogger.obd.Signals
import kotlin.math.roundToInt

/** Y coordinate for a value on a plot drawn value-at-top. */
private fun DrawScope.graphY(low: Double, high: Double, v: Double): Float =
    (size.height * (1.0 - (v - low) / (high - low))).toFloat()

/** Where a value sits along a gauge, 0 at the left stop, 1 at the right. */
private fun fractionOf(value: Double?, min: Double, max: Double): Float {
    // A missing value or an empty or inverted range gives 0, which also avoids dividing by zero
    // when max equals min.
    if (value == null || max <= min) return 0f
    // For example, 90 on a 40 to 120 scale gives 0.625, and readings past either stop are clamped
    // to 0 or 1.
    return (((value - min) / (max - min)).toFloat()).coerceIn(0f, 1f)
}

/** A scale label, rounded to suit the span of the scale. */
private fun formatTick(value: Double, span: Double): String = when {
    // Spans of 2000 or more show thousands, so 3000 prints as "3k" and 2500 as "2.5k".
    span >= 2000 -> {
        val k = value / 1000
        if (k == k.roundToInt().toDouble()) "${k.roundToInt()}k" else "%.1fk".format(k)
    }
    span >= 40 -> value.roundToInt().toString()
    span >= 8 -> "%.0f".format(value)
    else -> "%.1f".format(value)
}

/** What colour a value wears on the dash. */
@Composable
fun gaugeColour(signal: Signal, value: Double?, engineRunning: Boolean): Color {
    if (value == null) return MaterialTheme.colorScheme.onSurfaceVariant
    return when (signal.key) {
        // Both voltages read against the same battery scale: running above 15 is overcharging,
        // resting under 12.4 is low.
        Signals.ADAPTER_VOLTS.key, Signals.MODULE_VOLTS.key -> when {
            // Each branch is tested from the highest threshold down, so a running engine at 14.1
            // shows the good colour and at 12.8 the warning colour.
            engineRunning && value >= 15.0 -> faultColor
            engineRunning && value >= 13.2 -> goodColor
            engineRunning -> warnColor
            value >= 12.4 -> goodColor
            value >= 12.0 -> warnColor
            else -> faultColor
        }
        Signals.COOLANT.key -> when {
            value >= 110 -> faultColor
            value >= 104 -> warnColor
            // Below 70 the coolant is not flagged as a problem, so it gets the primary colour.
            value >= 70 -> goodColor
            else -> MaterialTheme.colorScheme.primary // below operating temperature
        }
        else -> MaterialTheme.colorScheme.primary
    }
}

/** The gauge colour when it is a warning or a fault, otherwise null. */
@Composable
private fun warningLamp(signal: Signal, value: Double?, engineRunning: Boolean): Color? {
    val c = gaugeColour(signal, value, engineRunning)
    // Readings that are good, ungraded or missing return null, so no lamp is lit.
    return if (c == warnColor || c == faultColor) c else null
}

/** One plain sentence for a value, so a gauge is never a number without meaning. */
@Composable
private fun verdictFor(signal: Signal, value: Double?, engineRunning: Boolean): String {
    if (value == null) return "waiting for the adapter"
    return when (signal.key) {
        Signals.ADAPTER_VOLTS.key, Signals.MODULE_VOLTS.key -> when {
            engineRunning && value >= 15.0 -> "overcharging, above the normal window"
            engineRunning && value >= 13.2 -> "charging normally"
            engineRunning -> "low for a running engine, watch for a pattern"
            // These resting bands are finer than the colour bands: 12.5 reads as three quarters
            // charged but still gets the good colour.
            value >= 12.6 -> "resting, well charged"
            value >= 12.4 -> "resting, around three quarters charged"
            value >= 12.0 -> "resting, part charged"
            value >= 10.0 -> "resting low, or under load"
            else -> "cranking, or very low"
        }
        Signals.COOLANT.key -> when {
            value >= 110 -> "over temperature"
            value >= 104 -> "hotter than normal"
            value >= 70 -> "at operating temperature"
            else -> "still warming up"
        }
        else -> ""
    }
}
