/*
 * Draws a compact value-and-caption pair that only this file can use.
 */
package ee.alnoria.obdlogger.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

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
