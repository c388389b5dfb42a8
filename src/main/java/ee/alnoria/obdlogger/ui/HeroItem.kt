/*
 * Renders the hero card as a lazy-list item: a header row with a title and two action buttons, the
 * hero gauge, and an optional row of secondary readings. All data arrives through the constructor,
 * and the card only reads it. Taps are reported back through the two callbacks, and live values
 * come from the recorder state and settings passed in. Reading and displayValue, below, draw one
 * secondary reading and apply the vehicle's speedometer correction to speed.
 */
package ee.alnoria.obdlogger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ee.alnoria.obdlogger.obd.Signal
import ee.alnoria.obdlogger.service.RecorderState
import ee.alnoria.obdlogger.settings.AppSettings
import ee.alnoria.obdlogger.units.Quantity
import ee.alnoria.obdlogger.units.Units
import ee.alnoria.obdlogger.vehicle.VehicleProfile

/** Hero "main attribute" card: full-screen + customise actions, hero gauge and secondary row. */
internal class HeroItem(
    private val hero: Signal,
    private val heroValue: Double?,
    private val settings: AppSettings,
    private val units: Units,
    private val heroHistory: List<Double>,
    private val heroStats: GaugeStats?,
    private val running: Boolean,
    private val onFullScreen: () -> Unit,
    private val onCustomiseHero: () -> Unit,
    private val state: RecorderState,
    private val profile: VehicleProfile,
) {
    /** Draws the card; called from a lazy list as `item { HeroItem(...)(this) }`. */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Header, gauge and secondary row are emitted in this order inside SectionCard.
        SectionCard {
            // SpaceBetween pushes the title to the start edge and the button pair to the end, and
            // CenterVertically aligns the label with the buttons.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Label("Main attribute")
                Row {
                    // Taps go straight to the caller's lambdas, and the card keeps no state of its
                    // own.
                    IconButton(onClick = onFullScreen) {
                        Icon(Icons.Filled.Fullscreen, contentDescription = "Full screen")
                    }
                    IconButton(onClick = onCustomiseHero) {
                        Icon(Icons.Filled.Edit, contentDescription = "Customise")
                    }
                }
            }
            // Range bounds and style come from settings rather than from the signal, so the gauge
            // scale follows the user's choice. A null heroValue is passed through unchanged.
            HeroGauge(
                signal = hero,
                value = heroValue,
                rangeMin = settings.heroRangeMin,
                rangeMax = settings.heroRangeMax,
                style = settings.heroStyle,
                units = units,
                history = heroHistory,
                stats = heroStats,
                engineRunning = running,
                modifier = Modifier.fillMaxWidth(),
            )
            // With no secondary signals, the spacer and row are skipped entirely, so no empty gap
            // is left under the gauge.
            if (settings.secondarySignals.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                // Each reading's raw value is looked up in state.values by signal key and passed
                // through displayValue with the vehicle profile. A key with no entry yields null.
                // With six configured signals, only the first four in list order are shown.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                ) {
                    // At most four secondary readings fit next to each other.
                    settings.secondarySignals.take(4).forEach { signal ->
                        Reading(signal, displayValue(signal, state.values[signal.key], profile), units)
                    }
                }
            }
        }
    }
}

/** One secondary reading: the signal's short label over its value in the chosen units. */
@Composable
fun Reading(signal: Signal, value: Double?, units: Units) {
    Stat(
        label = signal.shortLabel,
        // A missing reading shows "--", as the gauges do, rather than a stale or zero number.
        value = value?.let { units.format(signal.quantity, it, signal.decimals) } ?: "--",
    )
}

/**
 * The value to show for [signal]: speed goes through the profile's speedometer correction, every
 * other signal is shown as read.
 */
fun displayValue(signal: Signal, raw: Double?, profile: VehicleProfile): Double? =
    if (signal.quantity == Quantity.SPEED) raw?.let { profile.correctedSpeed(it) } else raw
