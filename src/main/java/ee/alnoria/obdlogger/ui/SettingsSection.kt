/*
 * Enumerates a fixed set of sections, each pairing a display title with a Material filled icon.
 * Declaration order sets each constant's ordinal and the order of values().
 */
package ee.alnoria.obdlogger.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Title and icon are fixed per constant. Anything keyed by a constant's name or ordinal changes if
 * constants are renamed or reordered.
 */
enum class SettingsSection(val title: String, val icon: ImageVector) {
    ACCOUNT("Account", Icons.Filled.AccountCircle),
    GAUGE("Gauge", Icons.Filled.Speed),
    UNITS("Units and display", Icons.Filled.Straighten),
    ALERTS("Alerts", Icons.Filled.NotificationsActive),
    VEHICLE("Vehicle", Icons.Filled.DirectionsCar),
    RECORDING("Recording", Icons.Filled.FiberManualRecord),
    HELP("Help", Icons.Filled.HelpOutline),
    /**
     * Kotlin allows a trailing comma after the last constant when the enum has no body.
     */
    ABOUT("About", Icons.Filled.Info),
}
