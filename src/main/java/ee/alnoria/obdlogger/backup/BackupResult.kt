/*
 * Backup outcome: a success flag, a summary, relay acks, and byte and chunk counts that default to
 * zero.
 */
package ee.alnoria.obdlogger.backup

import ee.alnoria.obdlogger.nostr.RelayAck

data class BackupResult(
    val ok: Boolean,
    val message: String,
    val relayResults: List<RelayAck> = emptyList(),
    val bytes: Int = 0,
    val chunks: Int = 0
)
