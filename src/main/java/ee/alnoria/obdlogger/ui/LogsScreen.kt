/*
 * Shows the saved log files as a scrolling list with share, open and delete actions, plus a delete
 * confirmation step. The only local state is the file awaiting deletion. Each row's delete action
 * sets it, and the dialog's confirm button passes that file to onDelete before clearing it. Cancel
 * or dismiss only clears it, so onDelete is never called without confirmation.
 */
package ee.alnoria.obdlogger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ee.alnoria.obdlogger.log.LogFile
import ee.alnoria.obdlogger.log.LogKind

@Composable
fun LogsScreen(
    logs: List<LogFile>,
    onShare: (LogFile) -> Unit,
    onOpen: (LogFile) -> Unit,
    onShareAll: () -> Unit,
    onDelete: (LogFile) -> Unit,
    contentPadding: PaddingValues,
) {
    // The file awaiting confirmation. Non-null shows the dialog.
    var pendingDelete by remember { mutableStateOf<LogFile?>(null) }

    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Share all sits first, above the per-file list.
        item { LogsShareAllRow(logs, onShareAll) }

        // The notice takes the place of rows when the list is empty, while the share-all row and
        // footer still render.
        if (logs.isEmpty()) item { EmptyLogsNotice() }

        // Rows are keyed by file name, so names in logs must be unique, since LazyColumn rejects
        // duplicate keys.
        items(logs, key = { it.name }) { log ->
            LogItem(log, onShare, onOpen, setPendingDelete = { pendingDelete = it })
        }

        item { LogsFooterNote() }
    }

    // The dialog names and deletes the captured file, so its text and the confirm action always
    // refer to the same log.
    pendingDelete?.let { doomed ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { DeleteDialogTitle() },
            text = {
                Text(
                    "${doomed.name} will be removed from the phone. " +
                        "This cannot be undone, and recorded history is what the battery report is built from.",
                )
            },
            confirmButton = {
                TextButton(onClick = { onDelete(doomed); pendingDelete = null }) { DeleteButtonText() }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) { CancelButtonText() }
            },
        )
    }
}

/**
 * Accent colour for a log's kind; reports use a faded primary.
 */
@Composable
private fun kindColour(kind: LogKind): Color = when (kind) {
    // The when covers every LogKind, so adding a kind requires a colour branch here.
    LogKind.DRIVE -> MaterialTheme.colorScheme.primary
    LogKind.FAULTS -> MaterialTheme.colorScheme.onSurfaceVariant
    LogKind.REPORT -> MaterialTheme.colorScheme.primary.copy(alpha = 0.55f)
}
