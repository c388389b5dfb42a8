/*
 * Builds the fault-code screen from a RecorderState snapshot as one lazy list. The list shows a
 * header, an optional link hint and action result, then either an empty-scan hint or the full
 * diagnostics, and always ends with a trouble-code hint. The full diagnostics are a summary, two
 * readiness cards, the stored, pending and permanent code sections, the freeze frame and the clear
 * actions. Clearing takes two steps: the clear-actions item only raises a local flag, and the
 * confirmation dialog calls onClear. Colours follow one severity order: a lit check-engine light
 * or stored codes are faults, pending or permanent codes are warnings, and anything else is good.
 */
package ee.alnoria.obdlogger.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ee.alnoria.obdlogger.obd.Diagnostics
import ee.alnoria.obdlogger.obd.Dtc
import ee.alnoria.obdlogger.obd.DtcKind
import ee.alnoria.obdlogger.obd.FreezeFrame
import ee.alnoria.obdlogger.obd.Readiness
import ee.alnoria.obdlogger.service.RecorderState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds no state of its own except the dialog flag; everything else is read from state on each
 * recomposition, and scanning and clearing are handed back through callbacks.
 */
@Composable
fun FaultsScreen(
    state: RecorderState,
    canTalk: Boolean,
    onScan: () -> Unit,
    onClear: () -> Unit,
    onDismissResult: () -> Unit,
    contentPadding: PaddingValues,
) {
    var confirmClear by remember { mutableStateOf(false) }
    val d = state.diagnostics
    // Any non-null busy value counts as busy, whatever it holds; both the header and the clear
    // actions receive it.
    val busy = state.busy != null

    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { HeaderItem(canTalk, busy, onScan, state, d) }
        // The hint item exists only while no link is available, so it disappears as soon as
        // canTalk turns true.
        if (!canTalk) item { NoLinkHint() }

        // This item is present only while actionResult is non-null; onDismissResult is passed down
        // so the item can ask for it to be removed.
        state.actionResult?.let { msg ->
            item { ActionResultItem(msg, onDismissResult) }
        }

        // With no diagnostics, this single hint replaces every diagnostic item, including the
        // clear actions.
        if (d == null) {
            item { EmptyScanHint() }
        } else {
            item { DiagnosticsSummaryItem(d) }
            // Each readiness card is skipped when its snapshot is null, so a read may show zero,
            // one or two cards.
            d.readinessSinceCleared?.let { item { ReadinessSinceClearedItem(it) } }
            d.readinessThisCycle?.let { item { ReadinessThisCycleItem(it) } }

            // codeSection adds nothing for an empty list, so an empty category gets no header
            // card.
            codeSection("Stored codes", d.stored, DtcKind.STORED)
            codeSection("Pending codes", d.pending, DtcKind.PENDING)
            codeSection("Permanent codes", d.permanent, DtcKind.PERMANENT)

            d.freezeFrame?.let { frame -> item { FreezeFrameItem(frame) } }

            // Clearing is offered only for stored or pending codes; permanent codes alone never
            // show the actions, which matches the dialog's warning that they will not clear.
            if (d.stored.isNotEmpty() || d.pending.isNotEmpty()) {
                // This callback only opens the confirmation; nothing is cleared until the dialog
                // confirms.
                item { ClearActions(canTalk, busy) { confirmClear = true } }
            }
        }

        item { DiagnosticTroubleCodesHint() }
    }

    // The dialog is drawn outside the list, so it stays up even if the clear-actions item scrolls
    // out of composition.
    if (confirmClear) {
        ClearConfirmation(
            diagnostics = d,
            onConfirm = {
                confirmClear = false
                onClear()
            },
            onDismiss = { confirmClear = false },
        )
    }
}

/**
 * The screen's title card with the Scan button. The line under the title says what the recorder
 * is doing while busy, else when the shown codes were read.
 */
@Composable
private fun HeaderItem(
    canTalk: Boolean,
    busy: Boolean,
    onScan: () -> Unit,
    state: RecorderState,
    d: Diagnostics?,
) {
    SectionCard {
        Label("Fault codes")
        Spacer(Modifier.height(6.dp))
        Text(
            state.busy
                ?: d?.let { "Read ${SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault()).format(Date(it.at))}" }
                ?: "Reads the stored, pending and permanent codes, the readiness monitors and the freeze frame.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(10.dp))
        Button(onClick = onScan, enabled = canTalk && !busy, modifier = Modifier.fillMaxWidth()) {
            Text("Scan")
        }
    }
}

@Composable
private fun NoLinkHint() {
    SectionCard {
        EmptyHint("Choose a paired adapter on the Live tab and allow Telltale to use nearby devices, then scan.")
    }
}

/** The outcome of the last scan or clear, kept until the driver dismisses it. */
@Composable
private fun ActionResultItem(message: String, onDismiss: () -> Unit) {
    SectionCard(accent = MaterialTheme.colorScheme.primary) {
        Text(message, style = MaterialTheme.typography.bodyMedium)
        TextButton(onClick = onDismiss) { Text("Dismiss") }
    }
}

@Composable
private fun EmptyScanHint() {
    SectionCard {
        EmptyHint("Nothing read yet. Switch the ignition on and press Scan.")
    }
}

@Composable
private fun DiagnosticsSummaryItem(d: Diagnostics) = HeadlineCard(d)

@Composable
private fun ReadinessSinceClearedItem(r: Readiness) = ReadinessCard(r, "Readiness since codes cleared")

@Composable
private fun ReadinessThisCycleItem(r: Readiness) = ReadinessCard(r, "Readiness this drive cycle")

/** The values the ECU stored with the fault; the raw replies go only into the saved file. */
@Composable
private fun FreezeFrameItem(frame: FreezeFrame) {
    SectionCard {
        Label("Freeze frame")
        Spacer(Modifier.height(6.dp))
        Text(
            "The conditions the ECU recorded when the fault was stored.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(6.dp))
        frame.triggerCode?.let { KeyValue("Belongs to code", it) }
        frame.entries.forEach { KeyValue(it.label, it.value) }
        if (frame.entries.isEmpty()) EmptyHint("The car stored no readable values with it.")
    }
}

/** Offers the clear; onClear only opens the confirmation dialog. */
@Composable
private fun ClearActions(canTalk: Boolean, busy: Boolean, onClear: () -> Unit) {
    SectionCard {
        Label("Clear codes")
        Spacer(Modifier.height(6.dp))
        Text(
            "The full read is saved to a file first. Afterwards the codes are read again, to show " +
                "whether any came straight back.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(10.dp))
        OutlinedButton(
            onClick = onClear,
            enabled = canTalk && !busy,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
        ) { Text("Clear codes") }
    }
}

/** How to read a code, shown under every scan. */
@Composable
private fun DiagnosticTroubleCodesHint() {
    SectionCard {
        Label("Reading a code")
        Spacer(Modifier.height(6.dp))
        Bullet("The letter is the system: P powertrain, B body, C chassis, U network.")
        Bullet("A 0 after the letter means a generic code, the same on every car; other digits are the maker's own.")
        Bullet("A code names what the ECU saw, not which part failed. Check the wiring and the cheap causes first.")
    }
}

/** Title of one code section, with what that kind of code means. */
@Composable
private fun CodeSectionHeader(title: String, kind: DtcKind) {
    Text(title, style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(4.dp))
    Text(
        kind.explanation,
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Takes nullable diagnostics; when they are null or hold no stored codes, the "About to clear"
 * line is left out and only the general warnings remain.
 */
@Composable
private fun ClearConfirmation(
    diagnostics: Diagnostics?,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Clear codes and reset readiness?") },
        text = {
            Column {
                Text(
                    "This erases the stored codes, the freeze frame, and the readiness monitors. " +
                        "It does not repair anything.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(10.dp))
                Bullet("If the fault is still present the code comes straight back.")
                Bullet("Resetting the readiness monitors means an emissions test cannot pass until " +
                    "you have driven enough for them to run again, often 50 to 150 km of mixed driving.")
                Bullet("Permanent codes will not clear. Only the vehicle can retire those.")
                Bullet("You lose the freeze frame, which is often the most useful evidence a mechanic has.")
                Spacer(Modifier.height(10.dp))
                Text(
                    "The full read is saved to a file first, so nothing is lost from your side.",
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Lists only stored codes, joined by commas; for example, stored P0301 and P0420
                // give "About to clear: P0301, P0420".
                diagnostics?.stored?.takeIf { it.isNotEmpty() }?.let { codes ->
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "About to clear: ${codes.joinToString(", ") { it.code }}",
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onConfirm) { Text("Clear them") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Keep them") }
        },
    )
}

@Composable
private fun HeadlineCard(d: Diagnostics) {
    // A missing since-cleared readiness snapshot counts as the light being off.
    val mil = d.readinessSinceCleared?.milOn == true
    // The first matching branch wins; for example, no stored codes, one permanent code and the
    // light off gives warnColor.
    val colour = when {
        mil || d.stored.isNotEmpty() -> faultColor
        d.pending.isNotEmpty() || d.permanent.isNotEmpty() -> warnColor
        else -> goodColor
    }
    SectionCard(accent = colour) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StatusDot(colour, size = 12)
            Spacer(Modifier.width(10.dp))
            Text(
                when {
                    d.stored.isNotEmpty() ->
                        "${d.stored.size} stored code${if (d.stored.size == 1) "" else "s"}"
                    d.pending.isNotEmpty() ->
                        "No stored codes, ${d.pending.size} pending"
                    d.permanent.isNotEmpty() ->
                        if (d.permanent.size == 1) "No stored codes, one permanent remains"
                        else "No stored codes, ${d.permanent.size} permanent remain"
                    else -> "No fault codes"
                },
                style = MaterialTheme.typography.titleMedium,
                color = colour,
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(
            if (mil) "The check engine light is on." else "The check engine light is off.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun ReadinessCard(r: Readiness, title: String) {
    // A lit light overrides monitor completion; otherwise any incomplete monitor, however many,
    // gives the warning colour.
    val colour = when {
        r.milOn -> faultColor
        r.incomplete.isEmpty() -> goodColor
        r.incomplete.size == 1 -> warnColor
        else -> warnColor
    }
    SectionCard(accent = colour) {
        Label(title)
        Spacer(Modifier.height(6.dp))
        Text(r.verdict, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(10.dp))
        Text(
            if (r.compressionIgnition) "Compression ignition (diesel) monitor set"
            else "Spark ignition monitor set",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(6.dp))
        // Only the monitors the vehicle supports get a status row.
        r.supported.forEach { m ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 3.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(m.name, style = MaterialTheme.typography.bodyMedium)
                if (m.complete) Pill("READY", goodColor.copy(alpha = 0.18f), goodColor)
                else Pill("NOT RUN", warnColor.copy(alpha = 0.18f), warnColor)
            }
        }
        // Filters the full monitors list, so every monitor appears either as a status row above or
        // by name in this line.
        val notFitted = r.monitors.filterNot { it.supported }
        if (notFitted.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Text(
                "Not fitted or not monitored: ${notFitted.joinToString(", ") { it.name }}",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Adds a header item and then one item per code; kind reaches only the header, because each
 * CodeCard picks its colour from its own dtc.kind.
 */
private fun LazyListScope.codeSection(title: String, codes: List<Dtc>, kind: DtcKind) {
    if (codes.isEmpty()) return
    item { SectionCard { CodeSectionHeader(title, kind) } }
    items(codes.size) { i -> CodeCard(codes[i]) }
}

@Composable
private fun CodeCard(dtc: Dtc) {
    // Cards start expanded and a tap toggles the description; the flag belongs to each item and
    // resets once the item leaves composition.
    var expanded by remember { mutableStateOf(true) }
    val colour = when (dtc.kind) {
        DtcKind.STORED -> faultColor
        DtcKind.PENDING -> warnColor
        // Permanent codes use the neutral on-surface colour instead of a severity colour.
        DtcKind.PERMANENT -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    SectionCard(
        accent = colour,
        modifier = Modifier.clickable { expanded = !expanded },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                dtc.code,
                style = MaterialTheme.typography.titleMedium,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.Bold,
                color = colour,
            )
            Spacer(Modifier.width(10.dp))
            Pill(
                dtc.system.uppercase(),
                MaterialTheme.colorScheme.surfaceVariant,
                MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The extra pill appears only when the code is not generic.
            if (!dtc.generic) {
                Spacer(Modifier.width(6.dp))
                Pill(
                    "MAKE-SPECIFIC",
                    MaterialTheme.colorScheme.surfaceVariant,
                    MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        if (expanded) {
            Spacer(Modifier.height(8.dp))
            Text(dtc.description, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Draws a bullet glyph and its text in the muted on-surface colour; it is public, and the clear
 * dialog uses it for its warnings.
 */
@Composable
fun Bullet(text: String) {
    Row(modifier = Modifier.padding(vertical = 2.dp)) {
        Text(
            "• ",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
