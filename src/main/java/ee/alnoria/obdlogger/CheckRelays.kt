/*
 * Checks the health of the relays in RelayStore.current on the IO dispatcher and publishes the
 * statuses to UI state, with a busy label shown meanwhile.
 */
package ee.alnoria.obdlogger

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import ee.alnoria.obdlogger.nostr.NostrAccount
import ee.alnoria.obdlogger.nostr.RelayPool
import ee.alnoria.obdlogger.nostr.RelayStatus
import ee.alnoria.obdlogger.nostr.RelayStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun checkRelays(
    nostrBusy: MutableState<String?>,
    account: State<NostrAccount.Account?>,
    relayStatus: MutableState<List<RelayStatus>>,
) {
    nostrBusy.value = "Checking relays"
    val statuses = withContext(Dispatchers.IO) {
        // Passes the account's pubkeyHex, or null when no account is loaded.
        RelayPool(RelayStore.current).checkHealth(account.value?.pubkeyHex)
    }
    relayStatus.value = statuses
    nostrBusy.value = null
}
