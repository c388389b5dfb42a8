/*
 * Publishes the relay list through a new NostrBackup, showing a busy label while it runs and
 * keeping the returned result.
 */
package ee.alnoria.obdlogger

import android.content.Context

import androidx.compose.runtime.MutableState

import ee.alnoria.obdlogger.backup.BackupResult
import ee.alnoria.obdlogger.backup.NostrBackup

suspend fun publishRelayList(
    context: Context,
    nostrBusy: MutableState<String?>,
    lastBackup: MutableState<BackupResult?>,
) {
    nostrBusy.value = "Publishing relay list"
    // The result is stored before the busy label clears.
    lastBackup.value = NostrBackup(context).publishRelayList()
    nostrBusy.value = null
}
