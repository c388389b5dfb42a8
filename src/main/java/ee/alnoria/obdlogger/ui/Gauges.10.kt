/*
 * Renders one labelled reading as a header row, with the uppercase label on the left and the
 * formatted value plus symbol on the right, then a 150 dp canvas with four grid lines and a line
 * through recent samples, then a sample-count caption. The graph's vertical bounds come from the
 * finite samples themselves, widened by a margin. The given min and max are used only when no
 * finite samples exist or the samples are flat.
 */
package ee.alnoria.obdlogger.ui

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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

// Shows a label, the latest value with its symbol, and a sparkline of recent samples.
@Composable
private fun GraphGauge(
    label: String,
    symbol: String,
    decimals: Int,
    value: Double?,
    history: List<Double>,
    min: Double,
    max: Double,
    colour: Color,
    track: Color,
    muted: Color,
    modifier: Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Bottom,
        ) {
            Text(
                text = label.uppercase(),
                style = MaterialTheme.typography.labelSmall,
                color = muted,
                letterSpacing = 1.4.sp,
            )
            Row(verticalAlignment = Alignment.Bottom) {
                // A null value shows "--". Otherwise decimals sets the fraction digits, so 2 turns
                // 3.14159 into 3.14, using the default locale's decimal separator.
                Text(
                    text = value?.let { "%.${decimals}f".format(Locale.getDefault(), it) } ?: "--",
                    color = colour,
                    fontSize = 40.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                )
                Text(
                    text = symbol,
                    style = MaterialTheme.typography.labelLarge,
                    color = muted,
                    modifier = Modifier.padding(start = 5.dp, bottom = 7.dp),
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(150.dp),
        ) {
            // NaN and infinite samples are dropped so they cannot distort the bounds or the line,
            // but the caption below still counts them.
            val cleanHistory = history.filter { !it.isNaN() && !it.isInfinite() }
            val rawMin = cleanHistory.minOrNull() ?: min
            val rawMax = cleanHistory.maxOrNull() ?: max
            // Spreads under 0.000001 count as flat. With every sample at 5.0, the range falls back
            // to max - min, or to 1.0 if that is flat too, so the padding below is never zero.
            val rawRange = (rawMax - rawMin).takeIf { it > 0.000001 }
                ?: (max - min).takeIf { it > 0.000001 }
                ?: 1.0
            // A 12% margin keeps the extremes off the canvas edges: samples spanning 10 to 20 give
            // low 8.8 and high 21.2.
            val padding = rawRange * 0.12
            val low = rawMin - padding
            val high = rawMax + padding

            // Indexes 0 to 3 divided by 3 put grid lines at the top, the thirds and the bottom.
            repeat(4) { index ->
                val y = size.height * index / 3f
                drawLine(track, Offset(0f, y), Offset(size.width, y), strokeWidth = 1.5f)
            }

            // A line needs two points, so a single sample leaves only the grid. With 5 samples on
            // a 400 px canvas, the samples sit 100 px apart.
            if (cleanHistory.size >= 2) {
                val step = size.width / (cleanHistory.size - 1)
                for (index in 0 until cleanHistory.size - 1) {
                    val x1 = step * index
                    val x2 = step * (index + 1)
                    val y1 = graphY(this, low, high, cleanHistory[index])
                    val y2 = graphY(this, low, high, cleanHistory[index + 1])
                    drawLine(colour, Offset(x1, y1), Offset(x2, y2), strokeWidth = 3.5f, cap = StrokeCap.Round)
                }
                // The dot marks the newest sample at the right edge.
                drawCircle(colour, radius = 5f, center = Offset(size.width, graphY(this, low, high, cleanHistory.last())))
            }
        }
        // This counts every sample passed in, including the non-finite ones the graph skipped.
        Text(
            text = "last ${history.size} samples",
            style = MaterialTheme.typography.labelSmall,
            color = muted,
        )
    }
}
