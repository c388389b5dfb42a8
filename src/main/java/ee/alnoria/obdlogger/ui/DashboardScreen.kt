/*
 * Builds the Live tab from a RecorderState snapshot as one lazy list: the status card with Start
 * and Stop, the adapter picker (or why there is nothing to pick), the hero card, active alerts,
 * the collapsible recording details, the trip computer, and the best times with the last run.
 * The screen holds no state of its own: the details card's open flag lives in the settings, and
 * every action goes back through a callback.
 */
package ee.alnoria.obdlogger.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ee.alnoria.obdlogger.drive.PerformanceBests
import ee.alnoria.obdlogger.drive.PerformanceRun
import ee.alnoria.obdlogger.drive.TripState
import ee.alnoria.obdlogger.obd.Signals
import ee.alnoria.obdlogger.report.HtmlReport
import ee.alnoria.obdlogger.service.RecorderState
import ee.alnoria.obdlogger.service.Status
import ee.alnoria.obdlogger.settings.AppSettings
import ee.alnoria.obdlogger.ui.theme.FaultColor
import ee.alnoria.obdlogger.ui.theme.GoodColor
import ee.alnoria.obdlogger.ui.theme.WarnColor
import ee.alnoria.obdlogger.units.Quantity
import ee.alnoria.obdlogger.units.Units
import ee.alnoria.obdlogger.vehicle.VehicleProfile
import java.util.Locale

/**
 * The Live tab. [canTalk] is false both when Bluetooth permission is missing and when
 * no adapter is chosen, so Start is only offered when the recorder could actually be started.
 */
@Composable
fun DashboardScreen(
    state: RecorderState,
    settings: AppSettings,
    activeProfile: VehicleProfile?,
    history: List<Double>,
    adapters: List<PairedAdapter>,
    selectedAdapter: PairedAdapter?,
    canTalk: Boolean,
    onAdapterSelected: (PairedAdapter) -> Unit,
    onRefreshAdapters: () -> Unit,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenFullScreen: () -> Unit,
    onDismissAlerts: () -> Unit,
    onToggleDetails: () -> Unit,
    contentPadding: PaddingValues,
) {
    val units = settings.units
    // Without a saved vehicle, a blank profile applies no speedometer correction.
    val profile = activeProfile ?: VehicleProfile()
    val hero = settings.heroSignal
    val heroStats = state.stats[hero.key]?.let { GaugeStats(it.min, it.max, it.mean, it.count) }
    // Any rpm above zero counts as running here; the gauges only use it to colour cold or low
    // readings that are normal with the engine off.
    val running = (state.values[Signals.RPM.key] ?: 0.0) > 0.0

    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { StatusCard(state, canTalk, onStart, onStop) }
        item {
            AdapterCard(adapters, selectedAdapter, canTalk, onAdapterSelected, onRefreshAdapters)
        }
        item {
            HeroItem(
                hero = hero,
                heroValue = displayValue(hero, state.values[hero.key], profile),
                settings = settings,
                units = units,
                heroHistory = history,
                heroStats = heroStats,
                running = running,
                onFullScreen = onOpenFullScreen,
                onCustomiseHero = onOpenSettings,
                state = state,
                profile = profile,
            )(this)
        }
        // Present only while an alert is latched, so a dismissed list takes its card with it.
        if (state.activeAlerts.isNotEmpty()) {
            item { AlertsCard(state.activeAlerts, onDismissAlerts) }
        }
        item { DetailsCard(state, settings.recordingDetailsExpanded, onToggleDetails) }
        item { TripCard(state.trip, units) }
        item { BestsCard(state.bests, state.lastRun, units) }
    }
}

/** Status colour: recording is good, the in-between states warn, an error is a fault. */
@Composable
private fun statusColour(status: Status) = when (status) {
    Status.RECORDING -> GoodColor
    Status.CONNECTING, Status.WAITING, Status.SCANNING -> WarnColor
    Status.ERROR -> FaultColor
    Status.IDLE -> MaterialTheme.colorScheme.onSurfaceVariant
}

@Composable
private fun StatusCard(
    state: RecorderState,
    canStart: Boolean,
    onStart: () -> Unit,
    onStop: () -> Unit,
) {
    val colour = statusColour(state.status)
    SectionCard(accent = colour) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StatusDot(colour)
            Spacer(Modifier.width(10.dp))
            Text(
                state.status.name.lowercase().replaceFirstChar { it.uppercase() },
                style = MaterialTheme.typography.titleMedium,
                color = colour,
            )
        }
        // The message says why (waiting for the car, the error's cause), so it is shown whenever
        // there is one.
        if (state.message.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(
                state.message,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Start is offered only while nothing runs, Stop only while something does, so a
            // double tap cannot start a second session.
            Button(onClick = onStart, enabled = canStart && !state.isActive) { Text("Start") }
            OutlinedButton(onClick = onStop, enabled = state.isActive) { Text("Stop") }
        }
    }
}

/**
 * The paired adapters to choose from, with a refresh for a device paired while the app was open,
 * and a hint saying what is missing when the recorder cannot start.
 */
@Composable
private fun AdapterCard(
    adapters: List<PairedAdapter>,
    selected: PairedAdapter?,
    canTalk: Boolean,
    onSelected: (PairedAdapter) -> Unit,
    onRefresh: () -> Unit,
) {
    SectionCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Label("Adapter")
            IconButton(onClick = onRefresh) {
                Icon(Icons.Filled.Refresh, contentDescription = "Refresh paired adapters")
            }
        }
        // Matched by address: after a restart the saved adapter carries its address as its name
        // until the paired list is read.
        adapters.forEach { adapter ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onSelected(adapter) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = adapter.address == selected?.address, onClick = { onSelected(adapter) })
                Text(adapter.name, style = MaterialTheme.typography.bodyMedium)
            }
        }
        // The caller folds "no adapter chosen" into canTalk, so the cases are told
        // apart here by what is known.
        if (!canTalk) {
            EmptyHint(
                when {
                    selected == null && adapters.isNotEmpty() -> "Choose the adapter to record from."
                    selected == null ->
                        "No paired adapters. Pair the adapter in Android's Bluetooth settings, " +
                            "allow Telltale to use nearby devices, then refresh."
                    else -> "Telltale may not use Bluetooth. Allow nearby devices for it in " +
                        "Android's app settings."
                },
            )
        }
    }
}

@Composable
private fun AlertsCard(alerts: List<String>, onDismiss: () -> Unit) {
    SectionCard(accent = WarnColor) {
        Label("Alerts")
        Spacer(Modifier.height(6.dp))
        alerts.forEach { Bullet(it) }
        TextButton(onClick = onDismiss) { Text("Dismiss") }
    }
}

/** The counters that tell a slow or failing link from a quiet car, folded away on request. */
@Composable
private fun DetailsCard(state: RecorderState, expanded: Boolean, onToggle: () -> Unit) {
    SectionCard(modifier = Modifier.clickable(onClick = onToggle)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Label("Recording details")
            Icon(
                if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                contentDescription = if (expanded) "Hide details" else "Show details",
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        if (expanded) {
            Spacer(Modifier.height(6.dp))
            KeyValue("Rows", state.rows.toString())
            KeyValue("Reads per second", String.format(Locale.US, "%.1f", state.pollsPerSecond))
            KeyValue("Multi-PID batching", if (state.batching) "yes" else "no")
            KeyValue("Adapter errors", state.adapterErrors.toString())
            KeyValue("Protocol", state.protocol.ifBlank { "—" })
            KeyValue("VIN", state.vin.ifBlank { "—" })
            state.vinFacts?.let { f ->
                val made = listOfNotNull(f.manufacturer, f.modelYear?.toString(), f.region)
                if (made.isNotEmpty()) KeyValue("Vehicle", made.joinToString(", "), mono = false)
            }
            KeyValue("Log file", state.logFileName.ifBlank { "—" })
            KeyValue("Adapter", state.banner.ifBlank { "—" })
            KeyValue("Engine starts", state.crankEvents.toString())
        }
    }
}

@Composable
private fun TripCard(trip: TripState, units: Units) {
    SectionCard {
        Label("Trip")
        Spacer(Modifier.height(6.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Stat("Distance", units.format(Quantity.DISTANCE, trip.distanceKm, 1))
            Stat("Average", units.format(Quantity.SPEED, trip.averageMovingSpeedKmh))
            Stat("Top", units.format(Quantity.SPEED, trip.maxSpeedKmh))
        }
        Spacer(Modifier.height(8.dp))
        KeyValue("Moving", HtmlReport.duration(trip.movingSeconds))
        KeyValue("Idling", HtmlReport.duration(trip.idleSeconds))
        KeyValue("Engine running", HtmlReport.duration(trip.engineSeconds))
        // Fuel rows appear only once the car has given a fuel rate; a MAF-derived figure says so.
        if (trip.hasFuelData) {
            val estimate = if (trip.fuelFromMaf) " (est.)" else ""
            trip.fuelUsedLitres?.let { KeyValue("Fuel used", String.format(Locale.US, "%.2f L", it) + estimate) }
            trip.economyL100km?.let { KeyValue("Economy", units.format(Quantity.ECONOMY, it) + estimate) }
        }
        trip.instantLitresPerHour?.let { KeyValue("Fuel flow now", units.format(Quantity.FUEL_RATE, it)) }
    }
}

@Composable
private fun BestsCard(bests: PerformanceBests, lastRun: PerformanceRun?, units: Units) {
    SectionCard {
        Label("Best times")
        Spacer(Modifier.height(6.dp))
        if (bests.isEmpty) {
            EmptyHint("No timed runs yet. Runs are timed from a standstill and from 60 km/h.")
        } else {
            bests.to60mph?.let { KeyValue("0–60 mph", seconds(it)) }
            bests.to100kmh?.let { KeyValue("0–100 km/h", seconds(it)) }
            bests.eighthMile?.let { KeyValue("⅛ mile", seconds(it)) }
            bests.quarterMile?.let { q ->
                val trap = bests.quarterMileSpeedKmh?.let { " @ ${units.format(Quantity.SPEED, it)}" } ?: ""
                KeyValue("¼ mile", seconds(q) + trap)
            }
            bests.rollOn60to100?.let { KeyValue("60–100 km/h", seconds(it)) }
            KeyValue("Runs", bests.runs.toString())
        }
        lastRun?.let { run ->
            Spacer(Modifier.height(10.dp))
            Label("Last run")
            Spacer(Modifier.height(6.dp))
            run.to60mphSeconds?.let { KeyValue("0–60 mph", seconds(it)) }
            run.to100kmhSeconds?.let { KeyValue("0–100 km/h", seconds(it)) }
            run.eighthMileSeconds?.let { e ->
                val trap = run.eighthMileSpeedKmh?.let { " @ ${units.format(Quantity.SPEED, it)}" } ?: ""
                KeyValue("⅛ mile", seconds(e) + trap)
            }
            run.quarterMileSeconds?.let { q ->
                val trap = run.quarterMileSpeedKmh?.let { " @ ${units.format(Quantity.SPEED, it)}" } ?: ""
                KeyValue("¼ mile", seconds(q) + trap)
            }
        }
    }
}

private fun seconds(s: Double) = String.format(Locale.US, "%.2f s", s)

