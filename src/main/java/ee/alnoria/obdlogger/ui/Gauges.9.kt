/*
 * Draws a horizontal bar gauge into a Compose DrawScope: a rounded track across the full width, a
 * rounded fill, and six ticks with numeric labels spanning min to max beneath the bar. The value
 * only decides whether the fill appears, while its length comes from the animated fraction.
 */
package ee.alnoria.obdlogger.ui

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText

private fun animatedValue(animated: State<Float>): Float = animated.value

/** Bar-gauge body: rounded track + rounded fill + tick marks and labels below the bar. */
@OptIn(ExperimentalTextApi::class)
private fun DrawScope.drawBarGaugeCanvas(
    track: Color,
    value: Double?,
    colour: Color,
    muted: Color,
    measurer: TextMeasurer,
    min: Double,
    max: Double,
    tickStyle: TextStyle,
    animated: State<Float>,
) {
    // The bar uses the top 46% of the height, leaving the rest for ticks and labels; a corner
    // radius of barH / 2 makes both ends semicircular.
    val barH = size.height * 0.46f

    // Track background (rounded)
    drawRoundRect(
        color = track, topLeft = Offset(0f, 0f),
        size = Size(size.width, barH), cornerRadius = CornerRadius(barH / 2),
    )

    // Fill (rounded)
    if (value != null && animatedValue(animated) > 0f) {
        // On a 200px-wide canvas, an animated fraction of 0.5 gives a 100px fill.
        drawRoundRect(
            color = colour, topLeft = Offset(0f, 0f),
            size = Size(size.width * animatedValue(animated), barH),
            cornerRadius = CornerRadius(barH / 2),
        )
    }

    // Tick marks + numeric labels below the bar, at 6 evenly spaced positions
    val tickCount = 5
    for (i in 0..tickCount) {
        // Inclusive 0..5 gives fractions 0, 0.2, 0.4, 0.6, 0.8 and 1.
        val frac = i / tickCount.toFloat()
        val x = size.width * frac

        // Tick just below the bar
        drawLine(
            color = muted.copy(alpha = 0.6f),
            start = Offset(x.coerceIn(1f, size.width - 1f), barH + 3f),
            end = Offset(x.coerceIn(1f, size.width - 1f), barH + 10f),
            strokeWidth = 2f,
        )

        // Numeric label below the tick
        val labelText = formatTick(min + (max - min) * frac, max - min)
        val tl = measurer.measure(labelText, tickStyle)
        // Centre the label on its tick, then clamp; at x = 0, a 20px label would start at -10 and
        // is pulled to 0.
        val labelX = (x - tl.size.width / 2f).coerceIn(0f, size.width - tl.size.width)
        drawText(textLayoutResult = tl, topLeft = Offset(labelX, barH + 13f))
    }
}
