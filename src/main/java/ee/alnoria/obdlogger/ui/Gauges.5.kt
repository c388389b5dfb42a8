/*
 * Draws one arc gauge as a Compose Box that layers a Canvas and a text column. The reading goes
 * through fractionOf, is animated over 320 ms and scales a coloured arc drawn on top of a
 * full-length track. The text column shows the formatted reading, the label with its symbol, and
 * an optional verdict. A null value leaves only the track and "--".
 */
package ee.alnoria.obdlogger.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

@Composable
private fun ArcGauge(
    label: String, symbol: String, decimals: Int, value: Double?,
    min: Double, max: Double, verdict: String,
    colour: Color, track: Color, muted: Color, modifier: Modifier,
) {
    // The target multiplies the 240-degree sweep, so 0.5 draws a 120-degree coloured arc.
    val target = fractionOf(value, min, max)
    val animated by animateFloatAsState(targetValue = target, animationSpec = tween(320), label = "arc")
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxWidth().aspectRatio(1.55f)) {
            val stroke = size.minDimension * 0.085f
            // Half the stroke plus 2 px keeps the stroke's outer edge inside the width. For
            // example, a 310 px wide canvas is 200 px tall, so the stroke is 17 and the inset is
            // 10.5.
            val inset = stroke / 2f + 2f
            // Both sides come from the width, so the arc stays circular rather than being squeezed
            // to the shorter height.
            val arc = Size(size.width - inset * 2, size.width - inset * 2)
            val topLeft = Offset(inset, inset)
            // The gauge spans 240 degrees, opening at the bottom.
            val sweep = 240f
            // Compose measures angles clockwise from 3 o'clock, so the arc runs from 150 degrees
            // (lower left) to 390, which is 30 degrees (lower right).
            val startAngle = 150f
            drawArc(track, startAngle, sweep, false, topLeft, arc, style = Stroke(stroke, cap = StrokeCap.Round))
            if (value != null) drawArc(colour, startAngle, sweep * animated, false, topLeft, arc, style = Stroke(stroke, cap = StrokeCap.Round))
        }
        Column(modifier = Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // The format depends on the locale, so with decimals 1 a German locale shows 12,5.
            Text(
                text = if (value != null) "%.${decimals}f".format(Locale.getDefault(), value) else "--",
                color = colour, fontSize = 46.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
            )
            // trim drops the trailing spaces when the symbol is empty.
            Text("$label  $symbol".trim(), color = muted, style = MaterialTheme.typography.labelMedium)
            if (verdict.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(verdict, color = muted, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
