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
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.sp

import ee.alnoria.obdlogger.obd.Signal
import ee.alnoria.obdlogger.settings.GaugeStyle
import ee.alnoria.obdlogger.units.Units

// --- Retro "muscle" palette ---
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
    stats: GaugeStats,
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
            MuscleGauge(signal.short, symbol, decimals, shown, min, max, warningLamp(signal, value, engineRunning), modifier)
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
    state: Color,
    modifier: Modifier,
) {
    // The needle's target is the fraction fractionOf gives for the value within min..max.
    val target = fractionOf(value, min, max)
    // A damping ratio below 1 makes the needle overshoot and ring briefly before settling. A
    // stiffness of 400 matches Compose's medium-low stiffness.
    val angle = animateFloatAsState(
        targetValue = target,
        animationSpec = spring(dampingRatio = 0.42f, stiffness = 400f),
        label = "muscle",
    )
    // The measurer is remembered, so text layout caches survive recomposition.
    val measurer = rememberTextMeasurer()
    // TextStyle compares by value, so rebuilding these each composition does not change the
    // remember keys below.
    val numbers =
        TextStyle(
            color = MuscleIvory,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.SansSerif,
        )

    val small =
        TextStyle(
            color = MuscleIvoryDim,
            fontSize = 9.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.SansSerif,
            letterSpacing = 2.sp,
        )

    val readout =
        TextStyle(
            color = MuscleIvory,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
        )

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // The animation state is read while drawing, so only the draw phase follows the needle.
        val photograph =
            remember<DrawScope.() -> Unit>(
                value,
                decimals,
                angle,
                measurer,
                numbers,
                small,
                readout,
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
                        numbers,
                        state,
                        symbol,
                        label,
                        small,
                        value,
                        readout,
                        decimals,
                        angle,
                    )
                }
            }
        // The canvas takes the full width and a 1:1 aspect ratio, so the dial stays square, and
        // the Box centres it.
        Canvas(modifier = Modifier.fillMaxWidth().aspectRatio(1f), onDraw = photograph)
    }
}
