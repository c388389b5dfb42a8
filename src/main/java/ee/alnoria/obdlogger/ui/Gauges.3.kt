/*
 * Renders a dial gauge in Compose: the value becomes a fraction of the min–max range, which is
 * animated and handed with the colours, label style and a text measurer to the canvas drawing. A
 * column overlaid in the same box prints the formatted value and the label. A null value still
 * reaches the drawing and shows "--" as the readout.
 */
package ee.alnoria.obdlogger.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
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

/** Dial gauge: animated arc drawn on a canvas, with the formatted value and label beneath it. */
@Composable
private fun DialGauge(
    label: String,
    symbol: String,
    decimals: Int,
    value: Double?,
    min: Double,
    max: Double,
    colour: Color,
    track: Color,
    muted: Color,
    modifier: Modifier,
) {
    val target = fractionOf(value, min, max)
    // Each new target starts a 320 ms tween from the current sweep, so the arc glides rather than
    // jumps when readings change; the drawing gets the animated sweep, not the raw target.
    val sweep by animateFloatAsState(targetValue = target, animationSpec = tween(320), label = "dial")
    // Remembered across recompositions and passed into the canvas drawing, which needs a
    // TextMeasurer to measure text inside a DrawScope.
    val measurer = rememberTextMeasurer()

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        val labelStyle = TextStyle(
            color = muted,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
        )
        Canvas(modifier = Modifier.fillMaxWidth().aspectRatio(1.12f)) {
            drawDialGaugeFace(track, value, colour, muted, measurer, min, max, labelStyle, sweep, this)
        }

        // Centre readout with label and unit.
        Column(
            modifier = Modifier.padding(top = 96.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Builds the pattern "%.<decimals>f" at runtime, e.g. decimals 1 turns 12.345 into
            // "12.3", with the default locale choosing the decimal separator.
            val display = value?.let { "%.".plus(decimals).plus("f").format(Locale.getDefault(), it) } ?: "--"
            Text(
                text = display,
                color = colour,
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
            )
            // Trimming drops the two-space gap when symbol is empty, giving "Speed" instead of
            // "Speed  ".
            Text(
                text = (label + "  " + symbol).trim(),
                color = muted,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
