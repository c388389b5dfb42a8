/*
 * Shows the battery report built from the recorded drive logs as one lazy list: a headline card
 * with Refresh and Share, the findings worst first, the engine starts with their voltage dips, and
 * the sessions that drove. It is the on-screen form of what HtmlReport writes to a file. The
 * screen holds no state; the caller runs the analysis and says when it is busy.
 */
package ee.alnoria.obdlogger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ee.alnoria.obdlogger.analysis.BatteryAnalyser
import ee.alnoria.obdlogger.analysis.BatteryReport
import ee.alnoria.obdlogger.report.HtmlReport
import ee.alnoria.obdlogger.analysis.CrankEvent
import ee.alnoria.obdlogger.analysis.DriveStats
import ee.alnoria.obdlogger.analysis.Finding
import ee.alnoria.obdlogger.analysis.Severity
import ee.alnoria.obdlogger.ui.theme.FaultColor
import ee.alnoria.obdlogger.ui.theme.GoodColor
import ee.alnoria.obdlogger.ui.theme.WarnColor
import ee.alnoria.obdlogger.units.Quantity
import ee.alnoria.obdlogger.units.Units
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** How many of the newest cranks and drives are listed; the sparkline plots every crank. */
private const val LISTED = 10

/** The Battery tab. [report] is null until the first analysis has finished. */
@Composable
fun BatteryScreen(
    report: BatteryReport?,
    analysing: Boolean,
    units: Units,
    onRefresh: () -> Unit,
    onShare: () -> Unit,
    contentPadding: PaddingValues,
) {
    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { HeadlineCard(report, analysing, onRefresh, onShare) }
        if (report == null) {
            // While the first analysis runs the headline card's progress bar says enough.
            if (!analysing) item { EmptyHint("No report yet. Record a drive, then refresh.") }
        } else {
            // Severity's order runs from fault to good, so sorting by ordinal puts the worst first.
            items(report.findings.sortedBy { it.severity.ordinal }) { FindingCard(it) }
            if (report.cranks.isNotEmpty()) item { CranksCard(report.cranks, units) }
            // Sessions where the car neither moved nor ran long are left out, as in the HTML page.
            val driven = report.drives.filter { it.drove }
            if (driven.isNotEmpty()) item { DrivesCard(driven, units) }
        }
    }
}

@Composable
private fun severityColour(severity: Severity): Color = when (severity) {
    Severity.FAULT -> FaultColor
    Severity.WARN -> WarnColor
    Severity.GOOD -> GoodColor
    Severity.INFO -> MaterialTheme.colorScheme.onSurfaceVariant
}

@Composable
private fun HeadlineCard(
    report: BatteryReport?,
    analysing: Boolean,
    onRefresh: () -> Unit,
    onShare: () -> Unit,
) {
    SectionCard(accent = report?.let { severityColour(it.worst) }) {
        Label("12 V battery and charging")
        report?.let { r ->
            Spacer(Modifier.height(6.dp))
            Text(r.headline, style = MaterialTheme.typography.titleMedium, color = severityColour(r.worst))
            Spacer(Modifier.height(4.dp))
            Text(
                "Based on ${r.drives.size} session${plural(r.drives.size)}, " +
                    String.format(Locale.getDefault(), "%,d rows over %.1f days, ", r.totalRows, r.spanDays) +
                    "${r.cranks.size} crank${plural(r.cranks.size)} captured." +
                    if (r.vin.isNotBlank()) " VIN ${r.vin}." else "",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        if (analysing) {
            Spacer(Modifier.height(10.dp))
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedButton(onClick = onRefresh, enabled = !analysing) { Text("Refresh") }
            // Share writes the report out, so there must be one.
            OutlinedButton(onClick = onShare, enabled = report != null) { Text("Share") }
        }
    }
}

@Composable
private fun FindingCard(finding: Finding) {
    val colour = severityColour(finding.severity)
    SectionCard(accent = colour) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Pill(finding.severity.name, colour.copy(alpha = 0.18f), colour)
            Spacer(Modifier.width(10.dp))
            Text(finding.title, style = MaterialTheme.typography.titleSmall)
        }
        Spacer(Modifier.height(6.dp))
        Text(
            finding.detail,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun CranksCard(cranks: List<CrankEvent>, units: Units) {
    SectionCard {
        Label("Engine starts")
        Spacer(Modifier.height(6.dp))
        // Oldest to newest, so the line shows the trend; dots under the threshold turn amber.
        Sparkline(cranks.sortedBy { it.at }.map { it.voltsMin }, threshold = BatteryAnalyser.CRANK_PASS_V)
        Spacer(Modifier.height(6.dp))
        cranks.sortedByDescending { it.at }.take(LISTED).forEach { c ->
            // Before, lowest and recovered voltage, then the outside temperature when known.
            val dip = listOf(c.voltsBefore, c.voltsMin, c.voltsAfter)
                .joinToString(" → ") { v -> v?.let { units.format(Quantity.VOLTAGE, it) } ?: "—" }
            val ambient = c.ambientC?.let { ", ${units.format(Quantity.TEMPERATURE, it)}" } ?: ""
            KeyValue(shortTime(c.at), dip + ambient)
        }
    }
}

@Composable
private fun DrivesCard(drives: List<DriveStats>, units: Units) {
    SectionCard {
        Label("Recorded sessions")
        Spacer(Modifier.height(6.dp))
        drives.sortedByDescending { it.startedAt }.take(LISTED).forEach { d ->
            Text(shortTime(d.startedAt), style = MaterialTheme.typography.titleSmall)
            KeyValue("Duration", HtmlReport.duration(d.durationSeconds))
            KeyValue("Distance", units.format(Quantity.DISTANCE, d.distanceKm, 1))
            KeyValue("Engine run", HtmlReport.duration(d.engineRunSeconds))
            KeyValue("Charging median", d.chargingMedianV?.let { units.format(Quantity.VOLTAGE, it) } ?: "—")
            KeyValue("Rest voltage", d.restVoltage?.let { units.format(Quantity.VOLTAGE, it) } ?: "—")
            Spacer(Modifier.height(8.dp))
        }
    }
}

private fun plural(n: Int) = if (n == 1) "" else "s"

/** A new formatter per call: SimpleDateFormat is not safe to share. */
private fun shortTime(t: Long): String =
    SimpleDateFormat("d MMM, HH:mm", Locale.getDefault()).format(Date(t))
