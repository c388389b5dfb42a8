/*
 * Runs a backup through a new NostrBackup, marking the UI busy and storing its BackupResult once
 * the suspend call returns.
 */
package ee.alnoria.obdlogger

import android.content.Context

import androidx.compose.runtime.MutableState

import ee.alnoria.obdlogger.backup.BackupResult
import ee.alnoria.obdlogger.backup.NostrBackup
import ee.alnoria.obdlogger.backup.RestoreResult

suspend fun encryptAndPublish(
    context: Context,
    nostrBusy: MutableState<String?>,
    lastBackup: MutableState<BackupResult?>,
    lastRestore: MutableState<RestoreResult?>,
) {
    nostrBusy.value = "Encrypting and publishing"
    // Clears any earlier restore result so only this backup's outcome is shown.
    lastRestore.value = null
    lastBackup.value = NostrBackup(context).backUp()
    nostrBusy.value = null
}
