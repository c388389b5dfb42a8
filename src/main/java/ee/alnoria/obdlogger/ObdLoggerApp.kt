/*
 * The app's root composable, set as the content of MainActivity: the cluster theme, its page
 * background, and inside them the tab scaffold.
 */
package ee.alnoria.obdlogger

import androidx.compose.runtime.Composable
import ee.alnoria.obdlogger.ui.theme.ClusterBackground
import ee.alnoria.obdlogger.ui.theme.TelltaleTheme

/** The whole UI: [AppScaffold] on the cluster background, under the Telltale theme. */
@Composable
fun ObdLoggerApp() {
    // The background sits inside the theme so the scaffold's Material components get the scheme,
    // while the page colour itself follows the same system dark flag.
    TelltaleTheme {
        ClusterBackground { AppScaffold() }
    }
}
