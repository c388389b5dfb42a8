/*
 * Builds the About page as one scrolling list: the app's name and version, what leaves the phone,
 * the source address and the bundled libraries' licences, and the last crash report kept by
 * CrashStore. The crash is read once when the page opens and can be cleared from here; links go
 * back through onOpenLink.
 */
package ee.alnoria.obdlogger.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import ee.alnoria.obdlogger.BuildConfig
import ee.alnoria.obdlogger.R
import ee.alnoria.obdlogger.diag.CrashStore

/**
 * The About page. Only the source link leaves the app, through [onOpenLink].
 */
@Composable
fun AboutScreen(onOpenLink: (String) -> Unit, contentPadding: PaddingValues) {
    val context = LocalContext.current
    // Read from disk once per visit; clearing empties it here as well as on disk.
    var crash by remember { mutableStateOf(CrashStore.last(context)) }
    var showCrash by remember { mutableStateOf(false) }

    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            SectionCard {
                Text(stringResource(R.string.app_name), style = MaterialTheme.typography.titleLarge)
                KeyValue("Version", BuildConfig.VERSION_NAME)
                Text(
                    "Live gauges, drive recordings, fault codes and a battery report from an OBD-II adapter.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        item {
            SectionCard {
                Label("What leaves the phone")
                Spacer(Modifier.height(6.dp))
                Bullet("Only the backup, encrypted to your own key, and only to the relays you choose on the Account page.")
                Bullet("Recordings, fault reads and reports stay on the phone unless you share them.")
                Bullet("No analytics, no location, no server of ours.")
            }
        }
        item {
            SectionCard {
                Label("Source and licences")
                Spacer(Modifier.height(6.dp))
                Text(
                    SOURCE_URL,
                    modifier = Modifier.clickable { onOpenLink(SOURCE_URL) },
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(6.dp))
                THIRD_PARTY.forEach { (library, licence) -> KeyValue(library, licence, mono = false) }
            }
        }
        item {
            SectionCard(accent = if (crash != null) MaterialTheme.colorScheme.error else null) {
                Label("Last crash")
                Spacer(Modifier.height(6.dp))
                crash?.let { report ->
                    Text(
                        CrashStore.headline(report),
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // The whole report is long, so it opens only on request.
                    if (showCrash) {
                        Spacer(Modifier.height(6.dp))
                        Text(report, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.labelSmall)
                    }
                    Row {
                        TextButton(onClick = { showCrash = !showCrash }) {
                            Text(if (showCrash) "Hide report" else "Show report")
                        }
                        TextButton(onClick = {
                            CrashStore.clear(context)
                            crash = null
                        }) { Text("Clear") }
                    }
                } ?: EmptyHint("No crash recorded.")
            }
        }
    }
}
