/*
 * Renders dashboard gauge faces in Jetpack Compose, turning a nullable reading and its min and max
 * into text and, for the bar face, a drawn canvas. Values first pass through fractionOf, which
 * clamps them to a 0..1 fraction. The bar face animates toward that fraction and hands both the
 * raw value and the eased fraction to its canvas draw routine. A missing reading shows as "--"
 * with a zero fraction rather than failing. The dial helpers turn a fraction into an arc length
 * and a start angle under the same 270° sweep.
 */
package ee.alnoria.obdlogger.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * Dashboard gauge face. Three drawings share one contract — a sweep fraction, a value, a colour —
 * so they can be swapped per gauge without the surrounding card changing shape.
 *   - RADIAL: a 270° dial in a fixed-size frame.
 *   - BAR: a horizontal bar — better when the value is compared against a tinted warn zone.
 *   - DIGITAL: text alone, for values with no useful visual metaphor (boost, load, throttle).
 */
enum class GaugeStyle { RADIAL, BAR, DIGITAL }

/** Width of one gauge in a 4-up row on a phone. */
private val CELL_WIDTH = 92.dp

/**
 * Shared by trimmedFraction and startAngle: with 270 the dial starts at 135°, and a fraction of
 * 0.5 becomes 0.375 of a full turn, which is 135° of arc.
 */
private const val SWEEP = 270f

/** Maps a raw value onto a sweep fraction, clamped to 0..1, or 0 while there is no reading yet. */
private fun fractionOf(value: Double?, min: Double, max: Double): Float = value?.let { v ->
    val span = max - min
    // A zero or inverted range yields 0 instead of dividing by zero or going negative; with min 0
    // and max 8000, a value of 2000 gives 0.25, while 9000 clamps to 1.0.
    if (span <= 0.0) 0f else ((v - min) / span).coerceIn(0.0, 1.0).toFloat()
} ?: 0f

/** Standard compass-clock dial: 0 at bottom-left, max at bottom-right, sweeping over the top. */
private fun trimmedFraction(fraction: Float?): Float =
    SWEEP / 360f * (fraction ?: 0f)

/** Start angle placing zero at bottom-left; canvas angles run clockwise from 3 o'clock. */
private fun startAngle(): Float = 90f + (360f - SWEEP) / 2f

// ── Gauge faces ──────────────────────────────────────────────────────────────

// ── DIGITAL GAUGE

@Composable
private fun DigitalGauge(label: String, symbol: String, decimals: Int,
                         value: Double?, muted: Color, modifier: Modifier = Modifier) {
    // The label is stacked above the number, 6 dp apart; this face takes no range and draws no
    // canvas.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label.uppercase(), color = muted, style = MaterialTheme.typography.labelSmall, letterSpacing = 1.6.sp)
        Row(verticalAlignment = Alignment.Bottom) {
            // The pattern is built from decimals, so decimals 1 turns 12.345 into "12.3"; the
            // device's default locale picks the decimal separator, and a null reading shows "--".
            Text(value?.let { "%.${decimals}f".format(Locale.getDefault(), it) } ?: "--",
                fontSize = 40.sp, fontWeight = FontWeight.Light, fontFamily = FontFamily.Monospace)
            Text(symbol, style = MaterialTheme.typography.labelLarge, color = muted,
                modifier = Modifier.padding(bottom = 7.dp, start = 5.dp))
        }
    }
}

@Composable
private fun BarGauge(label: String, symbol: String, decimals: Int,
                     value: Double?, min: Double, max: Double, colour: Color, track: Color,
                     muted: Color, modifier: Modifier = Modifier) {
    // Recomputed on every recomposition; a null value targets 0, so the bar eases back toward
    // empty when the reading disappears.
    val target = fractionOf(value, min, max)
    // Eases toward each new fraction over 280 ms instead of jumping to it.
    val animated by animateFloatAsState(
        targetValue = target,
        animationSpec = tween(durationMillis = 280),
        label = "bar"
    )
    // Remembered so that one measurer is reused across recompositions; it and tickStyle are passed
    // into the canvas draw call.
    val measurer = rememberTextMeasurer()
    val tickStyle = TextStyle(color = muted, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
    Column(modifier.fillMaxWidth()) {
        // SpaceBetween pushes the label to the left edge and the value with its unit to the right
        // edge.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Bottom) {
            Text(label.uppercase(), color = muted, style = MaterialTheme.typography.labelSmall, letterSpacing = 1.4.sp)
            Row(verticalAlignment = Alignment.Bottom) {
                // Same formatting as the digital face, but bold and tinted with the gauge colour.
                Text(value?.let { "%.${decimals}f".format(Locale.getDefault(), it) } ?: "--", color = colour,
                    fontSize = 40.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                Text(symbol, color = muted, style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier.padding(bottom = 7.dp, start = 5.dp))
            }
        }
        Spacer(Modifier.height(10.dp))
        // Full width and a fixed 58 dp tall, placed 10 dp below the header row.
        Canvas(Modifier.fillMaxWidth().height(58.dp)) {
            // Gets both the raw value with its range and the eased fraction; only animated changes
            // frame by frame during the 280 ms transition.
            drawBarGauge(track, value, colour, muted, measurer, min, max, tickStyle, animated)
        }
    }
}
