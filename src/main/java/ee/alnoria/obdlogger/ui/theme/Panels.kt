/*
 * The cluster's panel pieces that ui/Components.kt forwards to: a card framed like an instrument
 * panel, a small letter-spaced legend, and a tinted badge. They take their colours from the
 * MaterialTheme scheme that TelltaleTheme builds from the cluster colours, so night and daylight
 * follow the system. ClusterTypography sets the app's one typeface, Inter, on every text style.
 */
package ee.alnoria.obdlogger.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ee.alnoria.obdlogger.R

private val Inter = FontFamily(Font(R.font.inter_variable))

/** Material 3's default type scale, with Inter on every style. */
val ClusterTypography: Typography = Typography().run {
    copy(
        displayLarge = displayLarge.copy(fontFamily = Inter),
        displayMedium = displayMedium.copy(fontFamily = Inter),
        displaySmall = displaySmall.copy(fontFamily = Inter),
        headlineLarge = headlineLarge.copy(fontFamily = Inter),
        headlineMedium = headlineMedium.copy(fontFamily = Inter),
        headlineSmall = headlineSmall.copy(fontFamily = Inter),
        titleLarge = titleLarge.copy(fontFamily = Inter),
        titleMedium = titleMedium.copy(fontFamily = Inter),
        titleSmall = titleSmall.copy(fontFamily = Inter),
        bodyLarge = bodyLarge.copy(fontFamily = Inter),
        bodyMedium = bodyMedium.copy(fontFamily = Inter),
        bodySmall = bodySmall.copy(fontFamily = Inter),
        labelLarge = labelLarge.copy(fontFamily = Inter),
        labelMedium = labelMedium.copy(fontFamily = Inter),
        labelSmall = labelSmall.copy(fontFamily = Inter),
    )
}

private val PanelShape = RoundedCornerShape(14.dp)

/**
 * A full-width panel on the scheme's surface with an outline edge. An [accent] colours the edge
 * and a bar down the left side, so a card that needs attention stands out from its neighbours.
 */
@Composable
fun PanelCard(
    modifier: Modifier = Modifier,
    accent: Color? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colours = MaterialTheme.colorScheme
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(PanelShape)
            .background(colours.surface)
            .border(1.dp, accent?.copy(alpha = 0.6f) ?: colours.outline, PanelShape)
            .drawBehind {
                // Drawn behind the content and clipped by the shape, so the bar follows the corners.
                if (accent != null) drawRect(accent, size = Size(4.dp.toPx(), size.height))
            }
            .padding(16.dp),
        content = content,
    )
}

/** A panel legend: small, upper case and letter-spaced in the dim legend colour. */
@Composable
fun PanelLegend(text: String) {
    Text(
        text = text.uppercase(),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 1.4.sp,
    )
}

/** A short status word in [colour] on a faint wash of the same colour. */
@Composable
fun PanelBadge(text: String, colour: Color) {
    Text(
        text = text,
        color = colour,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.8.sp,
        modifier = Modifier
            .background(colour.copy(alpha = 0.16f), RoundedCornerShape(6.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp),
    )
}
