/*
 * Renders a single large numeric gauge for the logger's UI as a centred column: an uppercased
 * label, the current value beside its unit symbol, an optional verdict, and a min/avg/max row. The
 * headline value is formatted directly from the given number, while the statistics are formatted
 * through units.value with the gauge's quantity and the same decimal count.
 */
package ee.alnoria.obdlogger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ee.alnoria.obdlogger.units.Quantity
import ee.alnoria.obdlogger.units.Units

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
