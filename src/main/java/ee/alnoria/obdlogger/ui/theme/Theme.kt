/*
 * Builds a two-mode colour palette for a dark instrument-panel UI and connects it to Material 3.
 * Every colour has a night form and a daylight form. The choice is made during composition from
 * isSystemInDarkTheme. TelltaleTheme reads that flag to pick a whole colour scheme, and
 * ClusterBackground and the status-colour getters each read the same flag on their own.
 * TelltaleTheme wraps content so Material components get the matching scheme and
 * ClusterTypography. ClusterBackground then paints the page surface and sets the default content
 * colour for everything inside it.
 */
package ee.alnoria.obdlogger.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** The instrument panel: the whole night UI sits on one near-black ink. */
val ClusterInk = Color(0xFF0B0D10)
/**
 * The night surfaces step up from ClusterInk: ClusterPanel becomes the scheme's surface,
 * ClusterPanelRaised its surfaceVariant and ClusterEdge its outline.
 */
val ClusterPanel = Color(0xFF141922)
val ClusterPanelRaised = Color(0xFF1E242E)
val ClusterEdge = Color(0xFF2B333E)

/** Legend text and its dimmer variant. */
val ClusterLegend = Color(0xFFE8EDF2)
val ClusterLegendDim = Color(0xFF93A0AE)

/** Panel backlight: a cool blue. */
val ClusterBacklight = Color(0xFF7FB6D9)

/**
 * Daylight variants of the cluster colours, used when the system is not in dark theme.
 */
val ClusterDaylightInk = Color(0xFFE9ECEF)
/**
 * Each daylight value fills the same scheme role as the night value in the same position, so the
 * two lists have to change together.
 */
val ClusterDaylightPanel = Color(0xFFFAFBFC)
val ClusterDaylightRaised = Color(0xFFDDE2E7)
val ClusterDaylightEdge = Color(0xFFC3CBD3)
val ClusterDaylightLegend = Color(0xFF141A20)
val ClusterDaylightLegendDim = Color(0xFF55606C)
val ClusterDaylightBacklight = Color(0xFF1F6E96)

/** The status trio. In daylight they shift to darker values so they hold up on the light panel. */
private val GoodNight = Color(0xFF5FB482)
/**
 * The getters below choose between each night and day pair, and the Fault pair also supplies the
 * error role of the two schemes.
 */
private val GoodDay = Color(0xFF2E7D51)
private val WarnNight = Color(0xFFD9A03C)
private val WarnDay = Color(0xFF8A5A06)
private val FaultNight = Color(0xFFDF6A5A)
private val FaultDay = Color(0xFFB3382C)

val GoodColor: Color
    @Composable
    get() = if (isSystemInDarkTheme()) GoodNight else GoodDay
val WarnColor: Color
    @Composable
    get() = if (isSystemInDarkTheme()) WarnNight else WarnDay
val FaultColor: Color
    @Composable
    get() = if (isSystemInDarkTheme()) FaultNight else FaultDay

/**
 * Only the roles listed here are set, and every other role keeps the darkColorScheme default.
 */
private val NightScheme = darkColorScheme(
    primary = ClusterBacklight,
    onPrimary = Color(0xFF06131C),
    primaryContainer = Color(0xFF16303F),
    onPrimaryContainer = ClusterBacklight,
    secondary = ClusterLegendDim,
    onSecondary = ClusterInk,
    background = ClusterInk,
    onBackground = ClusterLegend,
    surface = ClusterPanel,
    onSurface = ClusterLegend,
    surfaceVariant = ClusterPanelRaised,
    onSurfaceVariant = ClusterLegendDim,
    error = FaultNight,
    onError = Color(0xFF230A07),
    outline = ClusterEdge,
)

/**
 * As with the night scheme, any role not listed falls back to the lightColorScheme default.
 */
private val DaylightScheme = lightColorScheme(
    primary = ClusterDaylightBacklight,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD3E6F1),
    onPrimaryContainer = Color(0xFF0A2B3C),
    secondary = ClusterDaylightLegendDim,
    onSecondary = Color.White,
    background = ClusterDaylightInk,
    onBackground = ClusterDaylightLegend,
    surface = ClusterDaylightPanel,
    onSurface = ClusterDaylightLegend,
    surfaceVariant = ClusterDaylightRaised,
    onSurfaceVariant = ClusterDaylightLegendDim,
    error = FaultDay,
    onError = Color.White,
    outline = ClusterDaylightEdge,
)

/** Applies the night or daylight scheme, following the system dark theme. */
@Composable
fun TelltaleTheme(content: @Composable () -> Unit) {
    // When the system mode changes, this recomposes and the whole colour scheme is swapped at
    // once.
    val dark = isSystemInDarkTheme()
    MaterialTheme(
        colorScheme = if (dark) NightScheme else DaylightScheme,
        typography = ClusterTypography,
        content = content,
    )
}

/** The surface behind every cluster page: a flat base with a faint backlight wash. */
@Composable
fun ClusterBackground(content: @Composable () -> Unit) {
    // The background reads the system flag directly rather than the MaterialTheme colours, so it
    // matches the schemes only while both stay keyed to that same flag.
    val dark = isSystemInDarkTheme()
    val base = if (dark) ClusterInk else ClusterDaylightInk
    val glow = if (dark) ClusterBacklight else ClusterDaylightBacklight
    // This is the glow's opacity at the gradient centre, and it is lower on the light page.
    val glowAlpha = if (dark) 0.1f else 0.07f

    // Content colour follows the mode.
    val legend = if (dark) ClusterLegend else ClusterDaylightLegend

    // Providing LocalContentColor here means text and icons inside default to the legend colour
    // without needing a Surface.
    CompositionLocalProvider(LocalContentColor provides legend) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .drawBehind {
                    // The layers are painted in order, each over the last: the solid base, then
                    // the glow, then, at night only, the shade. For a 400 by 800 page the glow
                    // centre sits at x 72, y -40, just above the top edge, with a radius of 460.
                    // The bottom-right corner lies about 902 away from that centre, so it gets
                    // none of the glow.
                    drawRect(color = base)
                    // The panel backlight, diffused from just above the top left.
                    drawRect(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                glow.copy(alpha = glowAlpha),
                                Color.Transparent,
                            ),
                            center = Offset(size.width * 0.18f, size.height * -0.05f),
                            radius = size.width * 1.15f,
                        ),
                    )
                    // At night, darken towards the bottom of the page.
                    if (dark) {
                        // The shade is transparent down to 55% of the height and deepens to 35%
                        // black at the bottom. Because the gradient clamps, nothing is drawn above
                        // its start.
                        drawRect(
                            brush = Brush.verticalGradient(
                                colors = listOf(Color.Transparent, Color.Black.copy(alpha = 0.35f)),
                                startY = size.height * 0.55f,
                                endY = size.height,
                            ),
                        )
                    }
                },
            contentAlignment = Alignment.TopStart,
            content = { content() },
        )
    }
}
