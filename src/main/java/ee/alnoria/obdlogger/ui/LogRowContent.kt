/*
 * Renders the body of one log row: a pill tinted by the log's kind, the date, a size-and-name
 * line, and the row's action buttons. It does no file work itself. Open and share hand the LogFile
 * to the caller's callbacks. Delete only writes into the caller-owned pendingDelete state, which
 * the caller reads.
 */
package ee.alnoria.obdlogger.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ee.alnoria.obdlogger.log.LogFile
import ee.alnoria.obdlogger.log.LogKind

/**
 * Body of a log row card: a kind pill, the date, size and file name, and the
 * row actions. Drive logs have no open button; delete only marks the log as
 * pending deletion.
 */
@Composable
internal fun ColumnScope.LogRowContent(
    log: LogFile,
    onOpen: (LogFile) -> Unit,
    onShare: (LogFile) -> Unit,
    pendingDelete: MutableState<LogFile?>,
) {
            val kindTint = kindColour(log.kind)
            // The pill uses the same kind colour twice: at 16% alpha for the background and at
            // full strength for the text, so every kind gets a matching light fill.
            Pill(log.kind.label.uppercase(), kindTint.copy(alpha = 0.16f), kindTint)
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the text column whatever width the buttons leave, so the
                // buttons keep their size and the text shrinks instead.
                Column(Modifier.weight(1f)) {
                    Text(
                        log.dateLabel,
                        style = MaterialTheme.typography.bodyLarge,
                        maxLines = 1,
                    )
                    Spacer(Modifier.height(2.dp))
                    // Size and name share one monospace line with two spaces between them; long
                    // names are cut with an ellipsis rather than wrapping.
                    Text(
                        "${log.sizeLabel}  ${log.name}",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontFamily = FontFamily.Monospace,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                if (log.kind != LogKind.DRIVE) {
                    TextButton(onClick = { onOpen(log) }) { Text("Open") }
                }
                // Including the file name in the content description lets screen readers tell
                // apart the share buttons of different rows.
                IconButton(onClick = { onShare(log) }) {
                    Icon(
                        Icons.Rounded.Share,
                        contentDescription = "Share ${log.name}",
                        modifier = Modifier.size(18.dp),
                    )
                }
                // Assigning the state overwrites any earlier pending log, so only the most
                // recently tapped row is held for deletion.
                IconButton(onClick = { pendingDelete.value = log }) {
                    Icon(
                        Icons.Rounded.Close,
                        contentDescription = "Delete ${log.name}",
                        modifier = Modifier.size(18.dp),
                    )
                }
            }
}
