/*
 * Shows the saved log files as a scrolling list with share, open and delete actions, plus a delete
 * confirmation step. The only local state is the file awaiting deletion. Each row's delete action
 * sets it, and the dialog's confirm button passes that file to onDelete before clearing it. Cancel
 * or dismiss only clears it, so onDelete is never called without confirmation.
 */
package ee.alnoria.obdlogger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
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

/** The file count and one button to share every file at once. */
@Composable
private fun LogsShareAllRow(logs: List<LogFile>, onShareAll: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "${logs.size} file${if (logs.size == 1) "" else "s"}",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        OutlinedButton(onClick = onShareAll, enabled = logs.isNotEmpty()) { Text("Share all") }
    }
}

@Composable
private fun EmptyLogsNotice() {
    SectionCard {
        EmptyHint("No files yet. Recorded drives, fault reads and battery reports appear here.")
    }
}

/**
 * One log's card. LogRowContent marks a row for deletion in a state it is handed, so each
 * row keeps one and passes a mark on to the screen's dialog, emptying it so a second tap marks
 * the row again.
 */
@Composable
private fun LogItem(
    log: LogFile,
    onShare: (LogFile) -> Unit,
    onOpen: (LogFile) -> Unit,
    setPendingDelete: (LogFile) -> Unit,
) {
    val marked = remember { mutableStateOf<LogFile?>(null) }
    LaunchedEffect(marked.value) {
        marked.value?.let {
            setPendingDelete(it)
            marked.value = null
        }
    }
    SectionCard(accent = kindColour(log.kind)) {
        LogRowContent(log, onOpen, onShare, marked)
    }
}

@Composable
private fun LogsFooterNote() {
    Text(
        "Files stay on this phone unless you share them. Uninstalling the app removes them.",
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
private fun DeleteDialogTitle() = Text("Delete this file?")

@Composable
private fun DeleteButtonText() = Text("Delete", color = MaterialTheme.colorScheme.error)

@Composable
private fun CancelButtonText() = Text("Cancel")

/**
 * Accent colour for a log's kind; reports use a faded primary.
 */
@Composable
internal fun kindColour(kind: LogKind): Color = when (kind) {
    // The when covers every LogKind, so adding a kind requires a colour branch here.
    LogKind.DRIVE -> MaterialTheme.colorScheme.primary
    LogKind.FAULTS -> MaterialTheme.colorScheme.onSurfaceVariant
    LogKind.REPORT -> MaterialTheme.colorScheme.primary.copy(alpha = 0.55f)
}
