/*
 * Small Compose building blocks for the logger's screens. Card, legend and badge helpers forward
 * to the theme's panel components, while the status dot, key/value row, stat block, sparkline and
 * empty hint are drawn here with MaterialTheme colours and typography. The functions share no
 * state, and each reads its colours from the theme when it composes.
 */
package ee.alnoria.obdlogger.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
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
import ee.alnoria.obdlogger.ui.theme.PanelBadge
import ee.alnoria.obdlogger.ui.theme.PanelCard
import ee.alnoria.obdlogger.ui.theme.PanelLegend

/**
 * Thin wrapper that hands modifier, accent and the column content to PanelCard unchanged.
 */
@Composable
fun SectionCard(
    modifier: Modifier = Modifier,
    accent: Color? = null,
    content: @Composable ColumnScope.() -> Unit,
) = PanelCard(modifier = modifier, accent = accent, content = content)

@Composable
fun Label(text: String) = PanelLegend(text)

@Composable
fun Pill(text: String, background: Color, foreground: Color) = PanelBadge(text, foreground)

/**
 * The size is a dp count, so the default draws a 10.dp filled circle.
 */
@Composable
fun StatusDot(color: Color, size: Int = 10) {
    Box(
        modifier = Modifier
            .size(size.dp)
            .background(color, CircleShape),
    )
}

/**
 * SpaceBetween pushes the value to the right edge, and monospace digits keep values aligned across
 * stacked rows.
 */
@Composable
fun KeyValue(key: String, value: String, mono: Boolean = true) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = key,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            text = value,
            fontFamily = if (mono) FontFamily.Monospace else FontFamily.Default,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * The value sits above its smaller label, and the default colour is read from the theme at the
 * call site.
 */
@Composable
fun Stat(label: String, value: String, color: Color = MaterialTheme.colorScheme.onSurface) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            text = value,
            color = color,
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/** Sparkline drawn on a Canvas. Optional threshold line. */
@Composable
fun Sparkline(
    values: List<Double>,
    modifier: Modifier = Modifier,
    threshold: Double? = null,
) {
    // An empty list returns before the Canvas is emitted, so nothing is drawn and no height is
    // reserved.
    if (values.isEmpty()) return
    val lineColor = MaterialTheme.colorScheme.primary
    // Fully qualified because the local val has the same name and an unqualified reference would
    // point to itself.
    val warnColor = ee.alnoria.obdlogger.ui.warnColor
    val gridColor = MaterialTheme.colorScheme.surfaceVariant

    // The threshold widens the range so its line stays on screen: samples 1.0..3.0 with threshold
    // 0.5 give min 0.5 and max 3.0, hence lo 0.3 and hi 3.2.
    val min = values.min().let { m -> threshold?.let { t -> minOf(m, t) } ?: m }
    val max = values.max().let { m -> threshold?.let { t -> maxOf(m, t) } ?: m }
    // The padding keeps points off the edges and keeps hi - lo at least 0.4, so identical samples
    // never divide by zero in y().
    val pad = 0.2
    val lo = min - pad
    val hi = max + pad

    Canvas(modifier = modifier.fillMaxWidth().height(72.dp)) {
        val w = size.width
        val h = size.height
        // A single sample gets step 0 and is drawn as one dot at x = 0.
        val step = if (values.size == 1) 0f else w / (values.size - 1)

        // Maps lo to the bottom (h) and hi to the top (0). With h = 72, lo 0.3 and hi 3.2, a value
        // of 1.75 gives y = 72 * (1 - 0.5) = 36.
        fun y(v: Double): Float = (h * (1 - (v - lo) / (hi - lo))).toFloat()

        // Threshold line
        threshold?.let { t ->
            drawLine(
                color = warnColor,
                start = Offset(0f, y(t)),
                end = Offset(w, y(t)),
                strokeWidth = 2f,
            )
        }
        // Baseline grid
        drawLine(
            color = gridColor,
            start = Offset(0f, h),
            end = Offset(w, h),
            strokeWidth = 2f,
        )

        // Draws one segment between each pair of neighbours, so n samples give n - 1 segments, and
        // a single sample gives none.
        for (i in 0 until values.size - 1) {
            drawLine(
                color = lineColor,
                start = Offset(i * step, y(values[i])),
                end = Offset((i + 1) * step, y(values[i + 1])),
                strokeWidth = 3f,
                cap = StrokeCap.Round,
            )
        }
        // Dot per sample, warn-coloured when below the threshold
        values.forEachIndexed { idx, v ->
            val below = threshold != null && v < threshold
            // Dots are drawn after the segments so they sit on top of them. A value exactly at the
            // threshold keeps the line colour.
            drawCircle(
                color = if (below) warnColor else lineColor,
                radius = 4f,
                center = Offset(idx * step, y(v)),
            )
        }
    }
}

@Composable
fun EmptyHint(text: String, modifier: Modifier = Modifier) {
    // Spans the full width with vertical padding so the hint takes the place of the content it
    // replaces.
    Text(
        text = text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
        modifier = modifier.fillMaxWidth().padding(vertical = 6.dp),
    )
}
