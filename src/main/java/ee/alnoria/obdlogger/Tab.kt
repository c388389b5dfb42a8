/*
 * Lists the app's navigation tabs, each pairing a display label with a Material filled icon;
 * iterating the entries follows declaration order, from Live to Account.
 */
package ee.alnoria.obdlogger

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Warning
import androidx.compose.ui.graphics.vector.ImageVector

enum class Tab(val title: String, val icon: ImageVector) {
    DASHBOARD("Live", Icons.Filled.Speed),
    FAULTS("Faults", Icons.Filled.Warning),
    BATTERY("Battery", Icons.Filled.BatteryChargingFull),
    /**
     * The LOGS entry is labelled "Files", not "Logs".
     */
    LOGS("Files", Icons.Filled.Description),
    ACCOUNT("Account", Icons.Filled.AccountCircle),
}
