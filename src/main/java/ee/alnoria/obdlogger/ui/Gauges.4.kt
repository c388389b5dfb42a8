/*
 * Draws a 270-degree dial gauge into a Compose DrawScope: a track arc, a coloured arc, nine
 * labelled major ticks with minor ticks between them, and a triangular needle on a hub. The
 * animated State gives a fraction from 0 to 1 that sets both the coloured arc's length and the
 * needle angle. value is only checked for null, to decide whether the arc and needle are drawn.
 * min and max are used only for the tick labels.
 */
package ee.alnoria.obdlogger.ui

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import kotlin.math.cos
import kotlin.math.sin

/** Draws the dial gauge face: track arc, value arc, major/minor ticks with labels, and the needle. */
private fun DrawScope.drawDialFace(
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
    // Half the shorter side, less 6, so the whole circle fits the smaller dimension.
    val radius = size.minDimension / 2f - 6f
    // The arc opens at the bottom, so the centre is nudged down a little to balance the dial.
    val centre = Offset(size.width / 2f, size.height / 2f + radius * 0.06f)
    // Compose measures degrees clockwise from the positive x axis, so 135 is lower left and
    // 135+270=405 (45) is lower right, leaving a gap at the bottom.
    val start = 135.0
    val sweep = 270.0

    // Angle in radians for a fraction along the dial's sweep.
    fun angle(f: Double): Double = Math.toRadians(sweep * f + start)

    // Point at distance r from the centre, at fraction f along the sweep.
    fun point(f: Double, r: Float): Offset = Offset(
        centre.x + (r * cos(angle(f))).toFloat(),
        centre.y + (r * sin(angle(f))).toFloat(),
    )

    drawArc(
        color = track,
        startAngle = start.toFloat(),
        sweepAngle = sweep.toFloat(),
        useCenter = false,
        topLeft = Offset(centre.x - radius, centre.y - radius),
        size = Size(radius * 2, radius * 2),
        style = Stroke(width = radius * 0.09f, cap = StrokeCap.Butt),
    )
    if (value != null) {
        // Sweep is 270 times the animated fraction, so 0.5 gives 135 degrees and the arc ends
        // straight up.
        drawArc(
            color = colour,
            startAngle = start.toFloat(),
            sweepAngle = (sweep * animated.value).toFloat(),
            useCenter = false,
            topLeft = Offset(centre.x - radius, centre.y - radius),
            size = Size(radius * 2, radius * 2),
            style = Stroke(width = radius * 0.09f, cap = StrokeCap.Butt),
        )
    }

    val majors = 8
    // 0..majors is inclusive, so there are 9 ticks, 33.75 degrees apart.
    for (i in 0..majors) {
        val f1 = i.toDouble() / majors
        val outer = radius * 0.86f
        drawLine(
            color = muted,
            start = point(f1, outer),
            end = point(f1, outer - 0.11f * radius),
            strokeWidth = 2.5f,
            cap = StrokeCap.Round,
        )
        // With min 0 and max 8000, i=2 gives the label value 2000.
        val text = measurer.measure(formatTick(min + (max - min) * f1, max - min), tickStyle)
        val at = point(f1, outer - 0.24f * radius)
        drawText(
            textLayoutResult = text,
            topLeft = Offset(at.x - text.size.width / 2f, at.y - text.size.height / 2f),
        )
        // Three minor ticks between each pair of major ticks.
        if (i < majors) {
            for (m in 1 until 4) {
                // Quarter steps of one major gap: for i=0 these are 1/32, 2/32 and 3/32.
                val mf = f1 + m.toDouble() / 4 / majors
                drawLine(
                    color = muted.copy(alpha = 0.5f),
                    start = point(mf, outer),
                    end = point(mf, outer - 0.055f * radius),
                    strokeWidth = 1.5f,
                )
            }
        }
    }

    if (value != null) {
        val tip = point(animated.value.toDouble(), radius * 0.66f)
        // The tail corners sit 0.0625 of the sweep (16.875 degrees) to either side, close to the
        // centre, which makes a narrow triangle.
        val tailLeft = point(animated.value - 0.0625, radius * 0.06f)
        val tailRight = point(animated.value + 0.0625, radius * 0.06f)
        val path = Path().apply {
            moveTo(tip.x, tip.y)
            lineTo(tailLeft.x, tailLeft.y)
            lineTo(tailRight.x, tailRight.y)
            close()
        }
        drawPath(path, colour)
        drawCircle(colour, radius * 0.075f, centre)
        // Drawn after the larger disc, so the hub looks like a ring.
        drawCircle(track, radius * 0.035f, centre)
    }
}
