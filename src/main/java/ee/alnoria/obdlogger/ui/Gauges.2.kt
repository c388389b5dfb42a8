/*
 * Draws a round analogue instrument in Compose by mapping a reading between min and max onto a
 * 220° arc and painting it layer by layer on a Canvas. MuscleGauge works out the fraction and text
 * styles during composition, and the draw block derives all geometry from the current size, so the
 * dial scales with its bounds. Every tick, numeral and needle vertex goes through pointAt and
 * angleAt, which share one angle convention with drawArc. Later layers cover earlier ones, so the
 * needle and hub are painted last.
 */
package ee.alnoria.obdlogger.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin

/**
 * The fixed muscle-car palette the gauges are drawn in: a black hood, a dark face, ivory
 * calibration marks, a chrome bezel and hub, an amber backlight and a red redline band.
 */
private val MuscleFace = Color(0xFF07080A)
private val MuscleFaceLift = Color(0xFF1D2128)
private val MuscleHood = Color(0xFF0E1013)
private val MuscleIvory = Color(0xFFF3F0E7)
private val MuscleIvoryDim = Color(0xFFA69E90)
private val MuscleNeedle = Color(0xFFEFE9DC)
private val MuscleNeedleTip = Color(0xFFD8321F)
private val MuscleRedline = Color(0xFFB9291A)
private val MuscleBacklight = Color(0xFFF0A24B)
private val MuscleChromeHigh = Color(0xFFEDF0F2)
private val MuscleChromeSpecular = Color(0xFFFFFFFF)
private val MuscleChromeMid = Color(0xFF9AA1A8)
private val MuscleChromeLow = Color(0xFF4E545A)
private val MuscleWindow = Color(0xFF15171A)
private val MuscleLampOff = Color(0xFF23262B)
private val MuscleWindowShadow = Color(0xFF3A3F44)

@Composable
private fun MuscleGauge(
    value: Double?,
    min: Double,
    max: Double,
    label: String,
    symbol: String,
    decimals: Int,
    state: Color?,
    modifier: Modifier = Modifier,
) {
    // A null value or an empty or inverted range (max <= min) yields 0, which avoids dividing by
    // zero. Otherwise the value is clamped: with 0..6000, a value of 1500 gives 0.25 and 7000 pins
    // at 1.0.
    val fraction = if (value == null || max <= min) 0f
        else ((value - min) / (max - min)).toFloat().coerceIn(0f, 1f)
    // Retargets on each new fraction. When the value goes null, the animation still eases toward 0
    // over 900 ms with no needle drawn, so a returning value sweeps up from wherever that fall had
    // reached.
    val animated by animateFloatAsState(
        targetValue = fraction,
        label = "needle",
        animationSpec = tween(durationMillis = if (value == null) 900 else 520),
    )

    val numeralStyle = TextStyle(color = MuscleIvory, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    val legendStyle = TextStyle(
        color = MuscleIvoryDim,
        fontSize = 10.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 1.sp,
    )
    val readoutStyle = TextStyle(color = MuscleIvory, fontSize = 18.sp, fontWeight = FontWeight.Bold)

    // The animated value is read in the draw block, so a needle frame redraws the dial
    // without recomposing it.
    val measurer = rememberTextMeasurer()
    Canvas(modifier) {
        // Fits the narrower side, with a 4 px margin so the outer shadow circle stays inside the
        // canvas.
        val radius = size.minDimension / 2f - 4f
        val centre = Offset(size.width / 2f, size.height / 2f)
        // Degrees run clockwise from 3 o'clock, because y points down. So 160 sits just below 9
        // o'clock, and 160 + 220 = 380, which is 20° below 3 o'clock on the right.
        val startAngle = 160.0   // the instrument's lowest stop, bottom-left
        val sweep = 220.0        // round the top, down to bottom-right

        // A soft shadow under the whole instrument.
        drawCircle(color = Color.Black.copy(alpha = 0.55f), radius = radius, center = centre)

        // The bezel: a chrome ring with a specular highlight along its upper left.
        val bezelRadius = radius * 0.965f
        drawCircle(
            brush = Brush.linearGradient(
                colors = listOf(MuscleChromeHigh, MuscleChromeMid, MuscleChromeLow, MuscleChromeMid),
                start = Offset(centre.x - bezelRadius, centre.y - bezelRadius),
                end = Offset(centre.x + bezelRadius, centre.y + bezelRadius),
            ),
            radius = bezelRadius,
            center = centre,
        )
        // Angles 186 to 270 run from just above the left edge to the top, on a circle at 0.94 of
        // the bezel so the highlight stays on the ring.
        drawArc(
            color = MuscleChromeSpecular,
            startAngle = 186f, sweepAngle = 84f, useCenter = false,
            topLeft = Offset(centre.x - bezelRadius * 0.94f, centre.y - bezelRadius * 0.94f),
            size = Size(bezelRadius * 1.88f, bezelRadius * 1.88f),
            style = Stroke(width = bezelRadius * 0.055f, cap = StrokeCap.Round),
        )

        // The face: a dark hood ring, then the dial, lit from above.
        drawCircle(color = MuscleHood, radius = radius * 0.885f, center = centre)
        // Everything inside the bezel is sized as a multiple of this, which keeps proportions at
        // any canvas size.
        val faceRadius = radius * 0.835f
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(MuscleFaceLift, MuscleFace),
                center = Offset(centre.x, centre.y - faceRadius * 0.25f),
                radius = faceRadius * 1.5f,
            ),
            radius = faceRadius,
            center = centre,
        )
        // The backlight: a faint warm glow from below.
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(MuscleBacklight.copy(alpha = 0.15f), Color.Transparent),
                center = Offset(centre.x, centre.y + faceRadius * 0.55f),
                radius = faceRadius * 1.1f,
            ),
            radius = faceRadius,
            center = centre,
        )

        // The redline band along the outer edge of the scale, over its last part.
        val tickOuter = faceRadius * 0.94f
        val ringSize = Size(tickOuter * 2, tickOuter * 2)
        val ringTopLeft = Offset(centre.x - tickOuter, centre.y - tickOuter)
        // The band starts at 160 + 220 × 0.84 = 344.8° and spans 35.2°, so it ends exactly at the
        // scale's 380° stop. It covers the top 16% of the range: for 0..6000 it begins at 5040.
        val inset = 0.84
        drawArc(
            color = MuscleRedline,
            startAngle = (startAngle + sweep * inset).toFloat(),
            sweepAngle = ((1.0 - inset) * sweep).toFloat(),
            useCenter = false,
            topLeft = ringTopLeft, size = ringSize,
            style = Stroke(width = faceRadius * 0.05f, cap = StrokeCap.Butt),
        )

        // Ivory calibration: six major divisions, numbered, each split in five by minor ticks.
        val major = 6
        // The inclusive range draws seven major ticks, so both ends of the scale are marked.
        for (i in 0..major) {
            val f = i / major.toDouble()
            drawLine(
                color = MuscleIvory,
                start = pointAt(centre, startAngle, sweep, f, tickOuter - faceRadius * 0.035f),
                end = pointAt(centre, startAngle, sweep, f, tickOuter - faceRadius * 0.145f),
                strokeWidth = 5f, cap = StrokeCap.Butt,
            )
            // The numeral's value is min plus the span times f; for 0..6000 that gives 0, 1000, …
            // 6000. The span is passed too, and each numeral is measured anew on every draw.
            val tick = measurer.measure(
                formatTick(min + (max - min) * f, max - min),
                numeralStyle,
            )
            // Numerals sit further in than the ticks and are centred on this point by subtracting
            // half their measured size.
            val label = pointAt(centre, startAngle, sweep, f, tickOuter - faceRadius * 0.29f)
            drawText(
                tick,
                topLeft = Offset(
                    label.x - tick.size.width / 2f, label.y - tick.size.height / 2f,
                ),
            )
            // Minor ticks are skipped after the last major, so none fall past the stop. mf = f +
            // m/30, so between 0 and 1/6 they land at 1/30 through 4/30.
            if (i < major) for (m in 1..4) {
                val mf = f + (m / 5.0) / major
                drawLine(
                    color = MuscleIvoryDim,
                    start = pointAt(centre, startAngle, sweep, mf, tickOuter - faceRadius * 0.035f),
                    end = pointAt(centre, startAngle, sweep, mf, tickOuter - faceRadius * 0.085f),
                    strokeWidth = 2.5f,
                )
            }
        }

        // The lamp: lit in the gauge's state colour with a halo, or dark without a state.
        val dot = Offset(centre.x, centre.y - faceRadius * 0.30f)
        val dotRadius = faceRadius * 0.055f
        // A translucent halo 2.4 times the lamp's radius sits behind the solid state colour.
        if (state != null) {
            drawCircle(color = state.copy(alpha = 0.28f), radius = dotRadius * 2.4f, center = dot)
            drawCircle(color = state, radius = dotRadius, center = dot)
        } else {
            drawCircle(color = MuscleLampOff, radius = dotRadius, center = dot)
        }

        // The legend: what this dial measures, and its unit when there is one.
        val badge = measurer.measure(
            text = if (symbol.isBlank()) label.uppercase() else "${label.uppercase()}  $symbol",
            style = legendStyle,
        )
        // The legend is the uppercased label, with the symbol after two spaces only when it is not
        // blank. It is centred horizontally, with its top 0.16 face radii below centre, above the
        // window that starts at 0.34.
        drawText(
            badge,
            topLeft = Offset(
                centre.x - badge.size.width / 2f, centre.y + faceRadius * 0.16f,
            ),
        )

        // The readout window: the figure on a dark inset below the hub.
        val windowWidth = faceRadius * 0.62f
        val windowHeight = faceRadius * 0.27f
        // The window spans 0.34 to 0.61 face radii below centre.
        val windowTop = centre.y + faceRadius * 0.34f
        drawRoundRect(
            color = MuscleWindowShadow,
            topLeft = Offset(centre.x - windowWidth / 2f, windowTop),
            size = Size(windowWidth, windowHeight),
            cornerRadius = CornerRadius(3f, 3f),
        )
        // Inset 2 px on every side of the shadow rectangle, leaving a 2 px frame.
        drawRoundRect(
            color = MuscleWindow,
            topLeft = Offset(centre.x - windowWidth / 2f + 2f, windowTop + 2f),
            size = Size(windowWidth - 4f, windowHeight - 4f),
            cornerRadius = CornerRadius(2f, 2f),
        )
        // Formats with the default locale, so the decimal separator follows the device. With
        // decimals = 1, a value of 12.345 shows as "12.3".
        val readout = measurer.measure(
            text = value?.let { "%.${decimals}f".format(Locale.getDefault(), it) } ?: "- -",
            style = readoutStyle,
        )
        // Centred vertically in the window by splitting the leftover height equally.
        drawText(
            readout,
            topLeft = Offset(
                centre.x - readout.size.width / 2f,
                windowTop + (windowHeight - readout.size.height) / 2f,
            ),
        )

        // The needle: a tapered, counterweighted blade with a chrome hub.
        // Nothing is drawn without a value to point at.
        if (value == null) return@Canvas
        // Keeps the needle within the scale's two stops.
        val f = animated.toDouble().coerceIn(0.0, 1.0)
        val tip = pointAt(centre, startAngle, sweep, f, faceRadius * 0.86f)
        val base = pointAt(centre, startAngle, sweep, f, faceRadius * 0.66f)
        // Offsets in f are fractions of the 220° sweep, so +0.5 turns the tail 110° from the
        // needle's direction. The ±0.25 side points are 55° either way, close to the hub.
        val tail = pointAt(centre, startAngle, sweep, f + 0.5, faceRadius * 0.2f)
        val left = pointAt(centre, startAngle, sweep, f - 0.25, faceRadius * 0.042f)
        val right = pointAt(centre, startAngle, sweep, f + 0.25, faceRadius * 0.042f)
        // A four-point blade from base through left, tail and right; the red tip line from base to
        // tip is drawn over it.
        val blade = Path().apply {
            moveTo(base.x, base.y); lineTo(left.x, left.y)
            lineTo(tail.x, tail.y); lineTo(right.x, right.y); close()
        }
        drawPath(blade, MuscleNeedle)
        drawLine(
            color = MuscleNeedleTip, start = base, end = tip,
            strokeWidth = faceRadius * 0.042f, cap = StrokeCap.Round,
        )
        // The hub is drawn after the blade, so it covers the blade's root at the centre.
        drawCircle(color = MuscleChromeLow, radius = faceRadius * 0.10f, center = centre)
        drawCircle(
            brush = Brush.linearGradient(
                colors = listOf(MuscleChromeHigh, MuscleChromeMid),
                start = Offset(centre.x - faceRadius * 0.08f, centre.y - faceRadius * 0.08f),
                end = Offset(centre.x + faceRadius * 0.08f, centre.y + faceRadius * 0.08f),
            ),
            radius = faceRadius * 0.07f, center = centre,
        )
    }
}

/** A clock-style angle: 0° = 3 o'clock, increasing clockwise (y points down). */
private fun angleAt(startAngle: Double, sweep: Double, f: Double): Double =
    Math.toRadians(startAngle + sweep * f)

/**
 * Polar to screen coordinates, and f may lie outside 0..1. For f = 0, cos 160° ≈ −0.94 and sin
 * 160° ≈ 0.34, so the point falls left of centre and slightly below it.
 */
private fun pointAt(centre: Offset, startAngle: Double, sweep: Double, f: Double, r: Float) =
    Offset(
        centre.x + (r * cos(angleAt(startAngle, sweep, f))).toFloat(),
        centre.y + (r * sin(angleAt(startAngle, sweep, f))).toFloat(),
    )
