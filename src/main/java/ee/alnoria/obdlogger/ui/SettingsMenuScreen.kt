/*
 * Builds the settings index as a lazy list with one clickable card for every SettingsSection
 * entry, in declaration order. SettingsMenuScreen walks the entries, subtitleFor turns each
 * section plus the current settings, account, vehicle and recorder state into a one-line summary,
 * and MenuRow draws the card and reports a tap to onOpen with that section. No state is held here,
 * so each recomposition with new inputs recomputes every subtitle.
 */
package ee.alnoria.obdlogger.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ee.alnoria.obdlogger.nostr.NostrAccount
import ee.alnoria.obdlogger.obd.SleepSupport
import ee.alnoria.obdlogger.service.RecorderState
import ee.alnoria.obdlogger.settings.AppSettings
import ee.alnoria.obdlogger.units.UnitSystem
import ee.alnoria.obdlogger.vehicle.VehicleProfile

/**
 * The settings index: one row per settings section, each with a one-line summary of its current
 * state.
 */
@Composable
fun SettingsMenuScreen(
    settings: AppSettings,
    account: NostrAccount.Account?,
    vehicle: VehicleProfile?,
    state: RecorderState,
    onOpen: (SettingsSection) -> Unit,
    contentPadding: PaddingValues,
) {
    // Arrangement.spacedBy puts 10dp between every pair of items, including the trailing spacer,
    // so the last card ends up 18dp above the bottom content padding.
    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The menu follows the order of the enum's entries, so reordering SettingsSection reorders
        // the rows, and a new entry must also get a branch in subtitleFor.
        items(SettingsSection.entries.size) { index ->
            val section = SettingsSection.entries[index]
            val subtitle = subtitleFor(section, settings, account, vehicle, state)
            MenuRow(section, subtitle) { onOpen(section) }
        }
        // This extra space sits after the last card and is added to whatever bottom padding
        // contentPadding supplies.
        item { Spacer(Modifier.height(8.dp)) }
    }
}

@Composable
internal fun MenuRow(section: SettingsSection, subtitle: String, onClick: () -> Unit) {
    // The whole card is the tap target, so onClick fires wherever the row is pressed.
    SectionCard(modifier = Modifier.clickable(onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Both icons pass a null contentDescription, so accessibility services read only the
            // title and subtitle text.
            Icon(
                imageVector = section.icon,
                contentDescription = null,
                modifier = Modifier.size(26.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(14.dp))
            // Weight 1 gives the text all the width the two icons leave, which keeps the chevron
            // against the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(section.title, style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(2.dp))
                Text(
                    subtitle,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Icon(
                Icons.Filled.ChevronRight,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** The one-line summary shown under a section's title. */
@Composable
internal fun subtitleFor(
    section: SettingsSection,
    settings: AppSettings,
    account: NostrAccount.Account?,
    vehicle: VehicleProfile?,
    state: RecorderState,
): String = when (section) {
    // A null account is treated as not signed in.
    SettingsSection.ACCOUNT -> if (account != null) {
        "Signed in - ${account.short}"
    } else {
        "No key yet, nothing is uploaded"
    }
    SettingsSection.GAUGE -> "${settings.heroSignal.label} - ${settings.heroStyle.label}"
    SettingsSection.UNITS -> {
        // For CUSTOM the system's own label is replaced by the fixed word, and the chosen speed
        // and temperature symbols follow it.
        val system = if (settings.units.system == UnitSystem.CUSTOM) {
            "Custom"
        } else {
            settings.units.system.label
        }
        "$system - ${settings.units.speed.symbol}, ${settings.units.temperature.symbol}"
    }
    // The master switch wins over the per-alert flags: with it on and 3 of 5 alerts enabled this
    // reads "3 of 5 on", and an empty list reads "0 of 0 on".
    SettingsSection.ALERTS ->
        if (!settings.alertsEnabled) {
            "Off"
        } else {
            "${settings.alerts.count { it.enabled }} of ${settings.alerts.size} on"
        }
    // Any null here falls back to the hint text, whether no profile was given or the profile has
    // no display name.
    SettingsSection.VEHICLE -> vehicle?.displayName
        ?: "None yet - add one, or wait for the car's VIN"
    SettingsSection.RECORDING -> {
        val start = if (settings.autoStartEnabled) {
            "Starts on its own"
        } else {
            "Manual start"
        }
        // The user's setting is checked first. The adapter is reported as unable to sleep only
        // when it says NONE and a banner is showing. Every other case gets the sleeping text.
        val sleep = if (!settings.adapterSleepEnabled) {
            "adapter stays awake"
        } else if (state.sleepSupport == SleepSupport.NONE &&
            state.banner.isNotBlank()
        ) {
            "this adapter cannot sleep"
        } else {
            "adapter sleeps when parked"
        }
        "$start - $sleep"
    }
    // The last two sections have fixed summaries that do not depend on any input.
    SettingsSection.HELP -> "Getting started, and what to do when it will not"
    SettingsSection.ABOUT -> "Version, licence and what leaves the phone"
}
