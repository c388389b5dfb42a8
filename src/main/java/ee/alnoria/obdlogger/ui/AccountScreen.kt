/*
 * Builds the Account page as one scrolling list: the Nostr key (create or import one when there is
 * none; show, copy and forget it when there is), the phrase of a newly created key, Back up and
 * Restore with their results, and the relay list with add, remove, reset, Check and Publish. The
 * page holds only its text fields, the reveal flag and the forget dialog's flag; every action goes
 * back through AccountActions. While busyAction is set, every action is disabled and a card says
 * what runs.
 */
package ee.alnoria.obdlogger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import ee.alnoria.obdlogger.backup.BackupResult
import ee.alnoria.obdlogger.backup.RestoreResult
import ee.alnoria.obdlogger.nostr.NostrAccount
import ee.alnoria.obdlogger.nostr.RelayStatus
import ee.alnoria.obdlogger.ui.theme.GoodColor
import ee.alnoria.obdlogger.ui.theme.WarnColor

/**
 * The Account page. [relayStatus] holds the last Check's answers and is matched to [relays] by
 * address; [newMnemonic] is non-empty only right after a key was created.
 */
@Composable
fun AccountScreen(
    account: NostrAccount.Account?,
    relays: List<String>,
    relayStatus: List<RelayStatus>,
    newMnemonic: List<String>,
    busyAction: String?,
    backupResult: BackupResult?,
    restoreResult: RestoreResult?,
    actions: AccountActions,
    contentPadding: PaddingValues,
) {
    // idle is worked out once and passed down to the cards. Buttons that start work or change the
    // key or the relay list test it. Copy, Show, Hide and Dismiss do not, so they stay usable
    // while an action runs.
    val idle = busyAction == null
    // This flag is kept at page level, and the dialog is drawn after the list. KeyCard's Forget
    // button only sets it to true, so the real onForget call can come only from the dialog's
    // confirm button.
    var confirmForget by remember { mutableStateOf(false) }

    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The busy card is the first item, so it sits above everything else. It shows the
        // busyAction text as given, with an ellipsis added: "X" becomes "X…".
        busyAction?.let { running ->
            item {
                SectionCard(accent = WarnColor) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        StatusDot(WarnColor)
                        Spacer(Modifier.width(10.dp))
                        Text("$running…", style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
        // Without a key the page offers only creating or importing one. The key card, the new
        // phrase and Back up/Restore appear only once an account exists.
        if (account == null) {
            item { NoKeyCard(idle, actions) }
        } else {
            // The trailing lambda is KeyCard's onForget. It does not forget anything; it only
            // opens the confirmation dialog below.
            item { KeyCard(account, idle, actions.onCopy) { confirmForget = true } }
            // The phrase card is shown only while the caller still passes the words, and an empty
            // list hides it.
            if (newMnemonic.isNotEmpty()) item { NewPhraseCard(newMnemonic, actions.onCopy) }
            item { BackupCard(idle, backupResult, restoreResult, actions) }
        }
        // Relays can be edited and checked without a key; publishing the list needs one to sign.
        item { RelaysCard(relays, relayStatus, idle, account != null, actions) }
    }

    // Dismissing, Keep it and Forget all clear the flag. Forget clears it before calling
    // actions.onForget, so the dialog closes whatever that call does.
    if (confirmForget) {
        AlertDialog(
            onDismissRequest = { confirmForget = false },
            title = { Text("Forget this key?") },
            text = {
                Text(
                    "The key is removed from this phone. Without its secret key or recovery phrase " +
                        "your backups cannot be restored.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmForget = false
                    actions.onForget()
                }) { Text("Forget", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = {
                TextButton(onClick = { confirmForget = false }) { Text("Keep it") }
            },
        )
    }
}

/** No key yet: create one, or import one from its secret key or its recovery phrase. */
@Composable
private fun NoKeyCard(idle: Boolean, actions: AccountActions) {
    // Both fields keep their text after an import button is pressed. They are dropped only when
    // this card leaves the page, for example because an account now exists.
    var nsec by remember { mutableStateOf("") }
    var phrase by remember { mutableStateOf("") }
    SectionCard {
        Label("Nostr key")
        Spacer(Modifier.height(6.dp))
        Text(
            "Backups are encrypted to a key that lives only on this phone. Create one, or bring back one you have.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(10.dp))
        // Create calls the action directly, with no confirmation and no input from the fields
        // below.
        Button(onClick = actions.onCreate, enabled = idle, modifier = Modifier.fillMaxWidth()) {
            Text("Create a key")
        }
        Spacer(Modifier.height(12.dp))
        // The secret key is masked while typed. The phrase field below has no such masking.
        OutlinedTextField(
            value = nsec,
            onValueChange = { nsec = it },
            label = { Text("Secret key (nsec1…)") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
        )
        // This is enabled only when idle and the field holds at least one non-space character. The
        // text goes to the action exactly as typed, surrounding spaces included.
        TextButton(onClick = { actions.onImportNsec(nsec) }, enabled = idle && nsec.isNotBlank()) {
            Text("Import secret key")
        }
        OutlinedTextField(
            value = phrase,
            onValueChange = { phrase = it },
            label = { Text("Recovery phrase (12 or 24 words)") },
            minLines = 2,
            modifier = Modifier.fillMaxWidth(),
        )
        // Nothing here counts the words. The 12-or-24 in the label is only a hint, and any
        // non-blank text is passed on.
        TextButton(onClick = { actions.onImportPhrase(phrase) }, enabled = idle && phrase.isNotBlank()) {
            Text("Import phrase")
        }
    }
}

/**
 * The key in use: its npub to copy, the secret key and phrase behind a reveal, and Forget, which
 * only asks for confirmation.
 */
@Composable
private fun KeyCard(
    account: NostrAccount.Account,
    idle: Boolean,
    onCopy: (String, String) -> Unit,
    onForget: () -> Unit,
) {
    // reveal starts false whenever KeyCard enters the page, so the secrets start hidden each time
    // the card is shown again.
    var reveal by remember { mutableStateOf(false) }
    SectionCard {
        Label("Your key")
        Spacer(Modifier.height(6.dp))
        Text(account.npub, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.labelMedium)
        TextButton(onClick = { onCopy("public key", account.npub) }) { Text("Copy public key") }
        if (!reveal) {
            TextButton(onClick = { reveal = true }) { Text("Show secret key and phrase") }
        } else {
            // Read from the encrypted store only while shown.
            val nsec = remember(account) { NostrAccount.exportNsec() }
            // Both reads are keyed on account, so they are read again if the key changes while
            // revealed. Pressing Hide removes this branch and its remembered values, so the next
            // Show reads them afresh.
            val mnemonic = remember(account) { NostrAccount.exportMnemonic() }
            Text(
                "Anyone with these can sign as you and read your backups. Keep them offline.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.error,
            )
            // If an export returns null, its text and its copy button are left out, and the rest
            // of the reveal still shows.
            nsec?.let {
                Spacer(Modifier.height(6.dp))
                Text(it, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.labelMedium)
                TextButton(onClick = { onCopy("secret key", it) }) { Text("Copy secret key") }
            }
            mnemonic?.let {
                Text(it, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.labelMedium)
                TextButton(onClick = { onCopy("recovery phrase", it) }) { Text("Copy recovery phrase") }
            }
            TextButton(onClick = { reveal = false }) { Text("Hide") }
        }
        // This is disabled while busy, so the dialog cannot be opened during a backup or restore.
        // The error colour marks it as destructive.
        OutlinedButton(
            onClick = onForget,
            enabled = idle,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
        ) { Text("Forget this key") }
    }
}

/** The words of a key just created, numbered, shown until the page is left or another key comes. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun NewPhraseCard(words: List<String>, onCopy: (String, String) -> Unit) {
    // The amber accent matches the busy card and sets the one-time phrase apart from the ordinary
    // cards.
    SectionCard(accent = WarnColor) {
        Label("Recovery phrase")
        Spacer(Modifier.height(6.dp))
        Text(
            "Write these ${words.size} words down, in order. They are the only way back to this key.",
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(8.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Numbering is one-based, so index 2 is shown as "3. word". FlowRow wraps the words
            // onto as many lines as the width needs.
            words.forEachIndexed { i, word ->
                Text("${i + 1}. $word", fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodyMedium)
            }
        }
        // The copied phrase is the words joined by single spaces, without the numbers shown on
        // screen.
        TextButton(onClick = { onCopy("recovery phrase", words.joinToString(" ")) }) { Text("Copy recovery phrase") }
    }
}

/** Back up and Restore, each with the outcome of its last run. */
@Composable
private fun BackupCard(
    idle: Boolean,
    backupResult: BackupResult?,
    restoreResult: RestoreResult?,
    actions: AccountActions,
) {
    SectionCard {
        Label("Backup")
        Spacer(Modifier.height(6.dp))
        Text(
            "Settings, vehicles and fault reads, encrypted to your key and sent to your relays.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Both buttons share idle, so only one of Back up and Restore can be started at a
            // time.
            Button(onClick = actions.onBackUp, enabled = idle) { Text("Back up") }
            OutlinedButton(onClick = actions.onRestore, enabled = idle) { Text("Restore") }
        }
        // Each result stays on screen until the caller replaces it or clears it to null, so the
        // last backup and the last restore can show together.
        backupResult?.let { r ->
            Spacer(Modifier.height(10.dp))
            Outcome(r.ok, r.message)
            // The Sent line is hidden when no parts went out. For example, chunks 3 and bytes 1200
            // read "3 parts, 1200 bytes".
            if (r.chunks > 0) KeyValue("Sent", "${r.chunks} parts, ${r.bytes} bytes")
            // There is one row per relay reply. A refusal with a blank message shows "refused"
            // rather than an empty value.
            r.relayResults.forEach { ack ->
                KeyValue(ack.url, if (ack.accepted) "accepted" else ack.message.ifBlank { "refused" })
            }
        }
        restoreResult?.let { r ->
            Spacer(Modifier.height(10.dp))
            Outcome(r.ok, r.message)
            // The Saved as row appears only when the restore result names a saved file.
            r.savedFile?.let { KeyValue("Saved as", it) }
        }
    }
}

@Composable
private fun Outcome(ok: Boolean, summary: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        StatusDot(if (ok) GoodColor else MaterialTheme.colorScheme.error)
        Spacer(Modifier.width(8.dp))
        Text(summary, style = MaterialTheme.typography.bodyMedium)
    }
}

/** The relays with the last Check's answer beside each, and the list's actions. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun RelaysCard(
    relays: List<String>,
    relayStatus: List<RelayStatus>,
    idle: Boolean,
    hasKey: Boolean,
    actions: AccountActions,
) {
    var newRelay by remember { mutableStateOf("") }
    SectionCard {
        Label("Relays")
        relays.forEach { url ->
            val status = relayStatus.firstOrNull { it.url == url }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Grey means never checked, green means reachable and red means unreachable,
                // following the same null-then-reachable order as the text below.
                StatusDot(
                    when {
                        status == null -> MaterialTheme.colorScheme.onSurfaceVariant
                        status.reachable -> GoodColor
                        else -> MaterialTheme.colorScheme.error
                    },
                )
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(url, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodyMedium)
                    status?.let {
                        Text(
                            if (it.reachable) {
                                // With latencyMs 120 and eventCount null this reads "120 ms". With
                                // both null it falls back to "reachable". An unreachable relay
                                // with error "timeout" reads "unreachable: timeout".
                                listOfNotNull(
                                    it.latencyMs?.let { ms -> "$ms ms" },
                                    it.eventCount?.let { n -> "$n events" },
                                ).joinToString(", ").ifBlank { "reachable" }
                            } else {
                                "unreachable" + (it.error?.let { e -> ": $e" } ?: "")
                            },
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // Removal happens at once, with no confirmation, and is blocked only while busy.
                IconButton(onClick = { actions.onRemoveRelay(url) }, enabled = idle) {
                    Icon(Icons.Rounded.Close, contentDescription = "Remove $url")
                }
            }
        }
        // The hint points to Reset because an empty list leaves nothing to Check or Publish.
        if (relays.isEmpty()) EmptyHint("No relays. Add one, or reset to the defaults.")
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = newRelay,
                onValueChange = { newRelay = it },
                label = { Text("Add a relay (wss://…)") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            // The field is cleared right after the text is handed over. It is cleared whatever
            // onAddRelay does with it, and the text is passed untrimmed.
            TextButton(
                onClick = {
                    actions.onAddRelay(newRelay)
                    newRelay = ""
                },
                enabled = idle && newRelay.isNotBlank(),
            ) { Text("Add") }
        }
        Spacer(Modifier.height(8.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Check needs no key, so it is gated on idle alone.
            OutlinedButton(onClick = actions.onCheckRelays, enabled = idle) { Text("Check") }
            // Publishing needs a key to sign the list, so it also requires hasKey.
            OutlinedButton(onClick = actions.onPublishRelayList, enabled = idle && hasKey) {
                Text("Publish relay list")
            }
            // Reset replaces the list through the action without a confirmation, enabled whenever
            // nothing runs.
            TextButton(onClick = actions.onResetRelays, enabled = idle) { Text("Reset") }
        }
    }
}
