/*
 * HeroGauge converts a signal's range and current reading into the chosen display units, then
 * hands them to one of six gauge faces picked by the GaugeStyle setting. Each face gets a
 * different set of inputs: a plain colour, a warning-lamp colour, a verdict, history or stats.
 * MuscleGauge animates its needle with an underdamped spring and builds the text styles it needs.
 * It then caches a draw lambda keyed on every input and hands it to a square Canvas. The Muscle
 * colours are private to this file and fixed, so the retro face ignores the theme.
 */
package ee.alnoria.obdlogger.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ee.alnoria.obdlogger.obd.Signal
import ee.alnoria.obdlogger.obd.Signals
import ee.alnoria.obdlogger.settings.GaugeStyle
import ee.alnoria.obdlogger.units.Quantity
import ee.alnoria.obdlogger.units.Units
import java.util.Locale
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

// --- Retro "muscle" palette ---
/**
 * The fixed muscle-car palette the gauges are drawn in: a black hood, a dark face, ivory
 * calibration marks, a chrome bezel and hub, an amber backlight and a red redline band.
 */
private val MuscleFace = Color(0xFF07080A)
/**
 * Dark face tones. These are fixed values, so the retro face looks the same in light and dark
 * themes.
 */
private val MuscleFaceLift = Color(0xFF1D2128)
private val MuscleHood = Color(0xFF0E1013)

private val MuscleNeedle = Color(0xFFEFE9DC)
private val MuscleIvory = Color(0xFFF3F0E7)
private val MuscleIvoryDim = Color(0xFFA69E90)
/**
 * The reds used for the needle tip and the redline zone.
 */
private val MuscleNeedleTip = Color(0xFFD8321F)
private val MuscleRedline = Color(0xFFB9291A)
private val MuscleBacklight = Color(0xFFF0A24B)

/**
 * Picks and draws the gauge face for a signal. [value] and the range are converted to the chosen
 * units for both the reading and the dial's scale.
 */
@Composable
fun HeroGauge(
    signal: Signal,
    value: Double?,
    rangeMin: Double,
    rangeMax: Double,
    style: GaugeStyle,
    units: Units,
    history: List<Double>,
    stats: GaugeStats?,
    engineRunning: Boolean,
    modifier: Modifier = Modifier,
) {
    // This gets the raw value, not the converted one, so the colour choice works in the signal's
    // own units whatever display units are chosen.
    val colour = gaugeColour(signal, value, engineRunning)
    val track = MaterialTheme.colorScheme.surfaceVariant
    val muted = MaterialTheme.colorScheme.onSurfaceVariant

    // The range ends go through the same conversion as the reading, so all three are in one scale
    // before any face turns them into a position.
    val min = units.convert(signal.quantity, rangeMin)
    val max = units.convert(signal.quantity, rangeMax)
    // A missing reading stays null, so each face can draw its own empty state.
    val shown = value?.let { units.convert(signal.quantity, it) }
    val symbol = units.symbol(signal.quantity)
    val decimals = units.decimals(signal.quantity, signal.decimals)

    when (style) {
        // The themed faces share these three colours, which are derived from the MaterialTheme
        // colour scheme.
        GaugeStyle.DIAL ->
            DialGauge(signal.label, symbol, decimals, shown, min, max, colour, track, muted, modifier)
        // The retro face takes the short label and a lamp colour instead of the theme colours,
        // since its palette is fixed.
        GaugeStyle.RETRO ->
            MuscleGauge(signal.shortLabel, symbol, decimals, shown, min, max, warningLamp(signal, value, engineRunning), modifier)
        GaugeStyle.ARC ->
            ArcGauge(signal.label, symbol, decimals, shown, min, max, verdictFor(signal, value, engineRunning), colour, track, muted, modifier)
        // The digital face is given stats and units instead of a range, so it can convert those
        // stats itself.
        GaugeStyle.DIGITAL ->
            DigitalGauge(signal.label, symbol, decimals, shown, stats, units, signal.quantity, verdictFor(signal, value, engineRunning), colour, muted, modifier)
        GaugeStyle.BAR ->
            BarGauge(signal.label, symbol, decimals, shown, min, max, colour, track, muted, modifier)
        // Each history sample is converted the same way as the range, so the plotted line and the
        // axis limits share units.
        GaugeStyle.GRAPH ->
            GraphGauge(
                signal.label,
                symbol,
                decimals,
                shown,
                history.map { units.convert(signal.quantity, it) },
                min,
                max,
                colour,
                track,
                muted,
                modifier,
            )
    }
}

private val MuscleChromeHigh = Color(0xFFEDF0F2)
private val MuscleChromeSpecular = Color(0xFFFFFFFF)

private val MuscleChromeMid = Color(0xFF9AA1A8)
private val MuscleChromeLow = Color(0xFF4E545A)
private val MuscleWindow = Color(0xFF15171A)
private val MuscleLampOff = Color(0xFF23262B)
private val MuscleWindowShadow = Color(0xFF3A3F44)

/**
 * Retro muscle-car gauge face. [state] is the warning lamp colour.
 */
@Composable
private fun MuscleGauge(
    label: String,
    symbol: String,
    decimals: Int,
    value: Double?,
    min: Double,
    max: Double,
    state: Color?,
    modifier: Modifier,
) {
    // The needle's target is the fraction fractionOf gives for the value within min..max.
    val target = fractionOf(value, min, max)
    // A damping ratio below 1 makes the needle overshoot and ring briefly before settling. A
    // stiffness of 400 matches Compose's medium-low stiffness.
    val needle = animateFloatAsState(
        targetValue = target,
        animationSpec = spring(dampingRatio = 0.42f, stiffness = 400f),
        label = "muscle",
    )
    // The measurer is remembered, so text layout caches survive recomposition.
    val measurer = rememberTextMeasurer()
    // TextStyle compares by value, so rebuilding these each composition does not change the
    // remember keys below.
    val numeralStyle =
        TextStyle(
            color = MuscleIvory,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.SansSerif,
        )

    val legendStyle =
        TextStyle(
            color = MuscleIvoryDim,
            fontSize = 9.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.SansSerif,
            letterSpacing = 2.sp,
        )

    val readoutStyle =
        TextStyle(
            color = MuscleIvory,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
        )

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // The animation state is read while drawing, so only the draw phase follows the needle.
        val drawDial =
            remember<DrawScope.() -> Unit>(
                value,
                decimals,
                needle,
                measurer,
                numeralStyle,
                legendStyle,
                readoutStyle,
                state,
                label,
                symbol,
                min,
                max,
            ) {
                {
                    // The lambda is rebuilt only when a key changes. The animation State object
                    // stays the same instance while it runs, so needle motion alone never rebuilds
                    // it, but each new reading does.
                    drawMuscleGauge(
                        measurer,
                        min,
                        max,
                        numeralStyle,
                        state,
                        symbol,
                        label,
                        legendStyle,
                        value,
                        readoutStyle,
                        decimals,
                        needle,
                    )
                }
            }
        // The canvas takes the full width and a 1:1 aspect ratio, so the dial stays square, and
        // the Box centres it.
        Canvas(modifier = Modifier.fillMaxWidth().aspectRatio(1f), onDraw = drawDial)
    }
}

/*
 * Draws a round analogue instrument in Compose by mapping a reading between min and max onto a
 * 220° arc and painting it layer by layer on a Canvas. MuscleGauge works out the fraction and text
 * styles during composition, and the draw block derives all geometry from the current size, so the
 * dial scales with its bounds. Every tick, numeral and needle vertex goes through pointAt and
 * angleAt, which share one angle convention with drawArc. Later layers cover earlier ones, so the
 * needle and hub are painted last.
 */

/**
 * The older, tween-driven form of the retro face (HeroGauge uses the spring-driven one above);
 * both paint through drawMuscleGauge.
 */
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
    val animated = animateFloatAsState(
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
        drawMuscleGauge(measurer, min, max, numeralStyle, state, symbol, label, legendStyle, value, readoutStyle, decimals, animated)
    }
}

/** Paints the retro dial; the animation [animated] is read here, in the draw phase. */
private fun DrawScope.drawMuscleGauge(
    measurer: TextMeasurer,
    min: Double,
    max: Double,
    numeralStyle: TextStyle,
    state: Color?,
    symbol: String,
    label: String,
    legendStyle: TextStyle,
    value: Double?,
    readoutStyle: TextStyle,
    decimals: Int,
    animated: State<Float>,
) {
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
    val redlineFrom = 0.84
    drawArc(
        color = MuscleRedline,
        startAngle = (startAngle + sweep * redlineFrom).toFloat(),
        sweepAngle = ((1.0 - redlineFrom) * sweep).toFloat(),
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
        val numeral = measurer.measure(
            formatTick(min + (max - min) * f, max - min),
            numeralStyle,
        )
        // Numerals sit further in than the ticks and are centred on this point by subtracting
        // half their measured size.
        val numeralAt = pointAt(centre, startAngle, sweep, f, tickOuter - faceRadius * 0.29f)
        drawText(
            numeral,
            topLeft = Offset(
                numeralAt.x - numeral.size.width / 2f, numeralAt.y - numeral.size.height / 2f,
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
    val legend = measurer.measure(
        text = if (symbol.isBlank()) label.uppercase() else "${label.uppercase()}  $symbol",
        style = legendStyle,
    )
    // The legend is the uppercased label, with the symbol after two spaces only when it is not
    // blank. It is centred horizontally, with its top 0.16 face radii below centre, above the
    // window that starts at 0.34.
    drawText(
        legend,
        topLeft = Offset(
            centre.x - legend.size.width / 2f, centre.y + faceRadius * 0.16f,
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
    if (value == null) return
    // Keeps the needle within the scale's two stops.
    val f = animated.value.toDouble().coerceIn(0.0, 1.0)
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

/*
 * Renders a dial gauge in Compose: the value becomes a fraction of the min–max range, which is
 * animated and handed with the colours, label style and a text measurer to the canvas drawing. A
 * column overlaid in the same box prints the formatted value and the label. A null value still
 * reaches the drawing and shows "--" as the readout.
 */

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
    val sweep = animateFloatAsState(targetValue = target, animationSpec = tween(320), label = "dial")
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
            drawDialFace(track, value, colour, muted, measurer, min, max, labelStyle, sweep)
        }

        // Centre readout with label and unit.
        Column(
            modifier = Modifier.padding(top = 96.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Builds the pattern "%.<decimals>f" at runtime, e.g. decimals 1 turns 12.345 into
            // "12.3", with the default locale choosing the decimal separator.
            val display = value?.let { "%.${decimals}f".format(Locale.getDefault(), it) } ?: "--"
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

/*
 * Draws a 270-degree dial gauge into a Compose DrawScope: a track arc, a coloured arc, nine
 * labelled major ticks with minor ticks between them, and a triangular needle on a hub. The
 * animated State gives a fraction from 0 to 1 that sets both the coloured arc's length and the
 * needle angle. value is only checked for null, to decide whether the arc and needle are drawn.
 * min and max are used only for the tick labels.
 */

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
        val f = i.toDouble() / majors
        val outer = radius * 0.86f
        drawLine(
            color = muted,
            start = point(f, outer),
            end = point(f, outer - 0.11f * radius),
            strokeWidth = 2.5f,
            cap = StrokeCap.Round,
        )
        // With min 0 and max 8000, i=2 gives the label value 2000.
        val text = measurer.measure(formatTick(min + (max - min) * f, max - min), tickStyle)
        val at = point(f, outer - 0.24f * radius)
        drawText(
            textLayoutResult = text,
            topLeft = Offset(at.x - text.size.width / 2f, at.y - text.size.height / 2f),
        )
        // Three minor ticks between each pair of major ticks.
        if (i < majors) {
            for (m in 1 until 4) {
                // Quarter steps of one major gap: for i=0 these are 1/32, 2/32 and 3/32.
                val mf = f + m.toDouble() / 4 / majors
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

/*
 * Draws one arc gauge as a Compose Box that layers a Canvas and a text column. The reading goes
 * through fractionOf, is animated over 320 ms and scales a coloured arc drawn on top of a
 * full-length track. The text column shows the formatted reading, the label with its symbol, and
 * an optional verdict. A null value leaves only the track and "--".
 */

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

/*
 * Renders a single large numeric gauge for the logger's UI as a centred column: an uppercased
 * label, the current value beside its unit symbol, an optional verdict, and a min/avg/max row. The
 * headline value is formatted directly from the given number, while the statistics are formatted
 * through units.value with the gauge's quantity and the same decimal count.
 */

/**
 * Large numeric readout: label, value with its unit symbol, an optional verdict line and,
 * once more than one sample has been seen, the min/avg/max figures.
 */
@Composable
private fun DigitalGauge(
    label: String,
    symbol: String,
    decimals: Int,
    value: Double?,
    stats: GaugeStats?,
    units: Units,
    quantity: Quantity,
    verdict: String,
    colour: Color,
    muted: Color,
    modifier: Modifier,
) {
    // The caller's modifier is extended with fillMaxWidth, so the column always spans the width it
    // is given.
    Column(modifier = modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label.uppercase(), color = muted, style = MaterialTheme.typography.labelSmall, letterSpacing = 1.4.sp)
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            // The format string is built from decimals, so decimals 1 turns 12.345 into "12.3",
            // and a null value shows "--".
            Text(
                if (value != null) "%.${decimals}f".format(value) else "--",
                color = colour,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.Bold,
                fontSize = 76.sp,
                lineHeight = 78.sp,
            )
            // Bottom alignment plus 14 dp of bottom padding lifts the symbol above the baseline of
            // the 78 sp value line.
            Text(
                symbol,
                color = muted,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(start = 6.dp, bottom = 14.dp),
            )
        }
        // A blank verdict adds no line at all, so the stats row moves up.
        if (verdict.isNotBlank()) {
            Text(verdict, color = muted, style = MaterialTheme.typography.labelSmall)
        }
        // The stats row needs both non-null stats and at least two samples, so a single sample
        // hides it.
        if (stats != null && stats.samples > 1) {
            Spacer(Modifier.height(12.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                MiniStat("min", units.value(quantity, stats.min, decimals), muted)
                MiniStat("avg", units.value(quantity, stats.mean, decimals), muted)
                MiniStat("max", units.value(quantity, stats.max, decimals), muted)
            }
        }
    }
}

/*
 * Draws a compact value-and-caption pair that only this file can use.
 */

// A small composable that stacks a monospaced value above a muted label
// in a centred column.
@Composable
private fun MiniStat(label: String, value: String, muted: Color) {
    // Centring lets a short label sit under a wider value, or the reverse.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // Monospace gives every digit equal width, so changing values keep their shape.
        Text(value, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.titleSmall)
        // The colour comes from muted, not the theme.
        Text(label, style = MaterialTheme.typography.labelSmall, color = muted)
    }
}

/*
 * Renders dashboard gauge faces in Jetpack Compose, turning a nullable reading and its min and max
 * into text and, for the bar face, a drawn canvas. Values first pass through fractionOf, which
 * clamps them to a 0..1 fraction. The bar face animates toward that fraction and hands both the
 * raw value and the eased fraction to its canvas draw routine. A missing reading shows as "--"
 * with a zero fraction rather than failing. The dial helpers turn a fraction into an arc length
 * and a start angle under the same 270° sweep.
 */

/**
 * Dashboard gauge face. Three drawings share one contract — a sweep fraction, a value, a colour —
 * so they can be swapped per gauge without the surrounding card changing shape.
 *   - RADIAL: a 270° dial in a fixed-size frame.
 *   - BAR: a horizontal bar — better when the value is compared against a tinted warn zone.
 *   - DIGITAL: text alone, for values with no useful visual metaphor (boost, load, throttle).
 * The older per-gauge style; the hero face follows settings.GaugeStyle.
 */
enum class DashboardGaugeStyle { RADIAL, BAR, DIGITAL }

/** Width of one gauge in a 4-up row on a phone. */
private val CELL_WIDTH = 92.dp

/**
 * Shared by trimmedFraction and startAngle: with 270 the dial starts at 135°, and a fraction of
 * 0.5 becomes 0.375 of a full turn, which is 135° of arc.
 */
private const val SWEEP = 270f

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
    val animated = animateFloatAsState(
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
            drawBarGaugeCanvas(track, value, colour, muted, measurer, min, max, tickStyle, animated)
        }
    }
}

/*
 * Draws a horizontal bar gauge into a Compose DrawScope: a rounded track across the full width, a
 * rounded fill, and six ticks with numeric labels spanning min to max beneath the bar. The value
 * only decides whether the fill appears, while its length comes from the animated fraction.
 */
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
    if (value != null && animated.value > 0f) {
        // On a 200px-wide canvas, an animated fraction of 0.5 gives a 100px fill.
        drawRoundRect(
            color = colour, topLeft = Offset(0f, 0f),
            size = Size(size.width * animated.value, barH),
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

/*
 * Renders one labelled reading as a header row, with the uppercase label on the left and the
 * formatted value plus symbol on the right, then a 150 dp canvas with four grid lines and a line
 * through recent samples, then a sample-count caption. The graph's vertical bounds come from the
 * finite samples themselves, widened by a margin. The given min and max are used only when no
 * finite samples exist or the samples are flat.
 */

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

/*
 * Turns signal readings into dashboard visuals: plot heights, gauge fill fractions, scale labels,
 * colours and one-line verdicts. gaugeColour holds the colour thresholds, and warningLamp reuses
 * them by checking which colour comes back, so it changes whenever gaugeColour does. verdictFor
 * repeats the same voltage and coolant bands as text, with extra resting-voltage steps at 12.6 and
 * 10.0. Only the two voltage signals and coolant are graded; every other signal gets the theme
 * primary colour and an empty verdict.
 */

/** Y coordinate for a value on a plot drawn value-at-top. */
private fun graphY(scope: DrawScope, low: Double, high: Double, v: Double): Float =
    (scope.size.height * (1.0 - (v - low) / (high - low))).toFloat()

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
