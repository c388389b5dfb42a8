/*
 * Shows the hero gauge alone on the whole screen, for a phone in a dash mount. When the settings
 * ask for a head-up display the gauge is drawn mirrored, so its reflection in the windshield reads
 * the right way round; the exit button stays unmirrored so it can still be found. The caller keeps
 * the screen on and maps the back gesture to the same exit.
 */
package ee.alnoria.obdlogger.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import ee.alnoria.obdlogger.obd.Signals
import ee.alnoria.obdlogger.service.RecorderState
import ee.alnoria.obdlogger.settings.AppSettings
import ee.alnoria.obdlogger.vehicle.VehicleProfile

/** The hero gauge, full screen, with the same value, history and stats as the dashboard card. */
@Composable
fun HeroFullScreen(
    state: RecorderState,
    settings: AppSettings,
    activeProfile: VehicleProfile?,
    history: List<Double>,
    onExit: () -> Unit,
) {
    val hero = settings.heroSignal
    // As on the dashboard: speed goes through the vehicle's speedometer correction.
    val value = displayValue(hero, state.values[hero.key], activeProfile ?: VehicleProfile())
    val stats = state.stats[hero.key]?.let { GaugeStats(it.min, it.max, it.mean, it.count) }
    val running = (state.values[Signals.RPM.key] ?: 0.0) > 0.0

    Box(Modifier.fillMaxSize().padding(16.dp)) {
        HeroGauge(
            hero,
            value,
            settings.heroRangeMin,
            settings.heroRangeMax,
            settings.heroStyle,
            settings.units,
            history,
            stats,
            running,
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                // scaleX -1 flips the drawing about the vertical centre line and leaves layout and
                // touch untouched.
                .graphicsLayer(scaleX = if (settings.mirrorHud) -1f else 1f),
        )
        IconButton(onClick = onExit, modifier = Modifier.align(Alignment.TopEnd)) {
            Icon(Icons.Filled.FullscreenExit, contentDescription = "Exit full screen")
        }
    }
}
