/*
 * Restores from a backup through a new NostrBackup, showing a busy label, storing the
 * RestoreResult and then reloading the log list from disk.
 */
package ee.alnoria.obdlogger

import android.content.Context

import androidx.compose.runtime.MutableState

import ee.alnoria.obdlogger.backup.BackupResult
import ee.alnoria.obdlogger.backup.NostrBackup
import ee.alnoria.obdlogger.backup.RestoreResult
import ee.alnoria.obdlogger.log.LogFile
import ee.alnoria.obdlogger.log.LogFiles

suspend fun lookForBackup(
    context: Context,
    nostrBusy: MutableState<String?>,
    lastBackup: MutableState<BackupResult?>,
    lastRestore: MutableState<RestoreResult?>,
    logs: MutableState<List<LogFile>>,
) {
    nostrBusy.value = "Looking for a backup"
    // Clears the earlier backup result so only this restore's outcome shows.
    lastBackup.value = null
    lastRestore.value = NostrBackup(context).restore()
    // A restore may have brought back log files, so reload the list
    logs.value = LogFiles.list(context)
    // The busy label clears last, after the log list has been reloaded.
    nostrBusy.value = null
}
