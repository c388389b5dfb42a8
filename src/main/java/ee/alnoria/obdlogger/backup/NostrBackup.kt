/*
 * Packs settings, vehicle profiles, drive summaries and fault logs into one document, encrypts it
 * to the user's own key and publishes it as numbered part events followed by a manifest event. On
 * the way up, the document becomes UTF-8 bytes, then a SHA-256 hex digest and unpadded Base64
 * text, then slices that are each encrypted with one conversation key, signed and published.
 * Restore reverses this: it fetches the manifest, fetches the parts by their tags, rebuilds and
 * checks the bytes, and only then writes to the phone through apply. Both directions depend on
 * MANIFEST_TAG and chunkTag producing the same tags.
 */
package ee.alnoria.obdlogger.backup

import android.content.Context
import ee.alnoria.obdlogger.BuildConfig
import ee.alnoria.obdlogger.analysis.LogAnalysis
import ee.alnoria.obdlogger.log.LogFiles
import ee.alnoria.obdlogger.nostr.Crypto
import ee.alnoria.obdlogger.nostr.Nip44
import ee.alnoria.obdlogger.nostr.NostrAccount
import ee.alnoria.obdlogger.nostr.RelayAck
import ee.alnoria.obdlogger.nostr.RelayPool
import ee.alnoria.obdlogger.nostr.RelayStore
import ee.alnoria.obdlogger.nostr.UnsignedEvent
import ee.alnoria.obdlogger.settings.SettingsStore
import ee.alnoria.obdlogger.vehicle.VehicleStore
import java.io.File
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns the phone's state into signed, encrypted Nostr events spread across the user's
 * relays, so it can be read back later on a clean install.
 *
 * ### Why chunked
 *
 * The backup document is Base64-encoded and split into parts of at most [CHUNK_CHARS]
 * characters, each sent as its own event. A backup that fits in one part is simply one part.
 *
 * ### Why the manifest exists
 *
 * The parts go up first and the manifest last. The manifest carries a `chunks` count, a byte
 * total and a SHA-256, and a restore asks for the parts and then checks all of it, so a
 * missing part makes the restore fail instead of restoring only some of the backup.
 */
class NostrBackup(private val context: Context) {

    /**
     * Shared by all three public methods, each of which sets relays first so the pool follows
     * whatever RelayStore holds at that moment.
     */
    private val pool = RelayPool()

    // ---------- back up ----------

    suspend fun backUp(): BackupResult = withContext(Dispatchers.IO) {
        val account = NostrAccount.current
            ?: return@withContext BackupResult(false, "No Nostr key yet. Create or import one first.")
        // The signer signs the events, while the private key below is needed separately to derive
        // the encryption key.
        val signer = NostrAccount.signer()
            ?: return@withContext BackupResult(false, "The key could not be read from secure storage.")
        val privkey = NostrAccount.privateKey()
            ?: return@withContext BackupResult(false, "The key could not be read from secure storage.")
        val relays = RelayStore.current
        // An empty relay list is rejected here, before the document is built.
        if (relays.isEmpty()) return@withContext BackupResult(false, "No relays configured.")
        pool.relays = relays

        val document = buildDocument()
        val raw = document.toByteArray(Charsets.UTF_8)
        // The digest covers the raw UTF-8 bytes, not the Base64 text, so restore compares it
        // against the bytes after decoding.
        val digest = Crypto.toHex(Crypto.sha256(raw))
        // Unpadded output from java.util.Base64 still decodes with the standard decoder, and 10
        // bytes become 14 characters instead of 16.
        val encoded = Base64.getEncoder().withoutPadding().encodeToString(raw)
        // For example, 70,000 characters give slices of 30000, 30000 and 10000; only the last
        // slice can be shorter.
        val slices = encoded.chunked(CHUNK_CHARS)

        // One conversation key for every part, because they are all to ourselves.
        val convKey = Crypto.conversationKey(privkey, Crypto.hexToBytes(account.pubkeyHex))
        // Seconds since the epoch, shared by every part and by the manifest.
        val createdAt = System.currentTimeMillis() / 1000

        // Collects acks from every publish, so success and failure results both report each
        // relay's answer so far.
        val allAcks = mutableListOf<RelayAck>()
        try {
            // 1. The parts. Every one has to find a home, or the backup is incomplete, so a
            //    part that no relay accepts is treated as a failure rather than papered over.
            slices.forEachIndexed { index, slice ->
                val event = UnsignedEvent(
                    pubkey = account.pubkeyHex,
                    createdAt = createdAt,
                    kind = RelayPool.BACKUP_KIND,
                    tags = listOf(listOf("d", chunkTag(index, createdAt))),
                    content = Nip44.encrypt(slice, convKey),
                )
                val acks = pool.publishWithAck(signer.sign(event))
                allAcks += acks
                // One accepting relay per part is enough, so different parts may live on different
                // relays. At the first part nobody accepts, the loop stops, and no later part or
                // manifest is sent.
                if (acks.none { it.accepted }) {
                    return@withContext BackupResult(
                        ok = false,
                        message = "No relay accepted part ${index + 1} of ${slices.size}. Nothing was advertised, so the previous backup is untouched.",
                        relayResults = allAcks,
                    )
                }
            }

            // 2. The manifest. Only once every part is out does anything point at them.
            val manifest = JSONObject().apply {
                // Restore reads chunks, sha256 and createdAt from this object: chunks tells it how
                // many tags to ask for, and from version 2 createdAt is in each of those tags.
                put("v", 2)
                put("chunks", slices.size)
                put("bytes", raw.size)
                put("sha256", digest)
                put("createdAt", createdAt)
                put("appVersion", BuildConfig.VERSION_NAME)
            }.toString()
            val manifestEvent = UnsignedEvent(
                pubkey = account.pubkeyHex,
                createdAt = createdAt,
                kind = RelayPool.BACKUP_KIND,
                tags = listOf(listOf("d", MANIFEST_TAG)),
                content = Nip44.encrypt(manifest, convKey),
            )
            val manifestAcks = pool.publishWithAck(signer.sign(manifestEvent))
            allAcks += manifestAcks

            // Success is judged by manifest acceptance alone, because a restore starts from the
            // manifest.
            val okRelays = manifestAcks.filter { it.accepted }.map { it.url }
            if (okRelays.isEmpty()) {
                return@withContext BackupResult(
                    ok = false,
                    message = "The parts went up but no relay accepted the manifest.",
                    relayResults = allAcks,
                )
            }
            // For example, 2048 bytes in one slice accepted by two relays gives "Backed up 2 kB in
            // 1 part to 2 relays."
            BackupResult(
                ok = true,
                message = "Backed up ${humanBytes(raw.size)} in ${slices.size} part" +
                    (if (slices.size == 1) "" else "s") +
                    " to ${okRelays.size} relay" + (if (okRelays.size == 1) "" else "s") + ".",
                relayResults = allAcks,
                bytes = raw.size,
                chunks = slices.size,
            )
        } catch (e: Exception) {
            // Failures from encryption, signing or publishing end up here, keeping whatever acks
            // were gathered.
            BackupResult(false, e.message ?: "Backup failed", allAcks)
        }
    }

    // ---------- restore ----------

    /**
     * Read the backup back and put it on this phone.
     *
     * The parts are checked against the manifest's count and checksum before anything on the
     * phone is changed.
     */
    suspend fun restore(): RestoreResult = withContext(Dispatchers.IO) {
        val account = NostrAccount.current
            ?: return@withContext RestoreResult(false, "No Nostr key yet. Import the one you backed up with.")
        // Restore needs no signer, only the private key to derive the same self-to-self
        // conversation key.
        val privkey = NostrAccount.privateKey()
            ?: return@withContext RestoreResult(false, "The key could not be read from secure storage.")
        pool.relays = RelayStore.current
        val convKey = Crypto.conversationKey(privkey, Crypto.hexToBytes(account.pubkeyHex))

        try {
            // 1) The manifest. Asking with our own pubkey in `authors` is what restricts this to
            //    our events.
            val manifestFilter = JSONObject().apply {
                put("authors", JSONArray().put(account.pubkeyHex))
                put("kinds", JSONArray().put(RelayPool.BACKUP_KIND))
                put("#d", JSONArray().put(MANIFEST_TAG))
                // With limit 1, firstOrNull takes whichever matching event the pool returns first.
                put("limit", 1)
            }
            val manifestEvent = pool.fetchOnce(manifestFilter).firstOrNull()
                ?: return@withContext RestoreResult(
                    ok = false,
                    message = "No backup found on these relays for this key. Check the relay list, and that this is the same key you backed up with.",
                )
            // A wrong key or damaged content makes decryption or JSON parsing throw, which lands
            // in the catch below.
            val manifest = JSONObject(Nip44.decrypt(manifestEvent.content, convKey))
            // A missing or non-numeric count reads as 0 and is rejected.
            val parts = manifest.optInt("chunks", 0)
            if (parts <= 0) return@withContext RestoreResult(false, "The backup manifest is empty.")

            // 2) The parts. Version 1 backups all shared one set of tags, without createdAt.
            val createdAt = manifest.optLong("createdAt")
            val stamp = createdAt.takeIf { manifest.optInt("v") >= 2 }
            val wantedTags = (0 until parts).map { chunkTag(it, stamp) }
            val partsFilter = JSONObject().apply {
                put("authors", JSONArray().put(account.pubkeyHex))
                put("kinds", JSONArray().put(RelayPool.BACKUP_KIND))
                put("#d", JSONArray().apply { wantedTags.forEach { put(it) } })
                // This allows several copies of each part from different relays, for example 12
                // events for 3 parts.
                put("limit", parts * 4)
            }
            // Uses a longer wait than the manifest fetch, because many larger events may arrive.
            val partEvents = pool.fetchOnce(partsFilter, timeoutMs = 15000)
            val byTag = HashMap<String, String>()
            for (ev in partEvents) {
                val d = ev.tagValue("d") ?: continue
                // The first event seen for a tag wins, and later copies are ignored. Events
                // without a d tag, or left by another backup under the same tag, are skipped.
                if (ev.createdAt != createdAt) continue
                if (d !in byTag) byTag[d] = ev.content
            }
            val missing = wantedTags.filterNot { it in byTag }
            if (missing.isNotEmpty()) {
                return@withContext RestoreResult(
                    ok = false,
                    message = "The backup is incomplete: ${missing.size} of $parts parts are missing from these relays. Add the relay you backed up to and try again.",
                )
            }

            // 3) Reassemble, decrypt, verify.
            val encoded = buildString { for (tag in wantedTags) append(Nip44.decrypt(byTag.getValue(tag), convKey)) }
            val raw = Base64.getDecoder().decode(encoded)
            val expectedDigest = manifest.optString("sha256")
            val gotDigest = Crypto.toHex(Crypto.sha256(raw))
            // A blank digest in the manifest skips the check, and a mismatch returns before apply
            // touches anything.
            if (expectedDigest.isNotBlank() && expectedDigest != gotDigest) {
                return@withContext RestoreResult(
                    ok = false,
                    message = "The backup did not survive intact: the checksum does not match. Nothing was changed on this phone.",
                )
            }

            // A parse failure throws into the catch, and nothing has been written yet at this
            // point.
            val payload = BackupPayload.parse(String(raw, Charsets.UTF_8))
            val savedAs = applyRestored(payload)

            RestoreResult(
                ok = true,
                message = "Restored ${payload.vehicles.size} vehicle" +
                    (if (payload.vehicles.size == 1) "" else "s") + ", your settings, " +
                    "${payload.drives.size} session summaries and ${payload.faults.size} fault read" +
                    (if (payload.faults.size == 1) "" else "s") + ".",
                payload = payload,
                savedFile = savedAs,
            )
        } catch (e: Exception) {
            RestoreResult(false, e.message ?: "Restore failed")
        }
    }

    /**
     * Writes the restored state to the phone; returns the name of the saved backup file, or null
     * when it could not be written.
     */
    private fun applyRestored(p: RestoredBackup): String? {
        // Any settings present replace the current ones outright, because the update lambda
        // ignores the existing value.
        p.settings?.let { SettingsStore.update { _ -> it } }

        // Save every vehicle; the first one becomes active if none is.
        for (v in p.vehicles) VehicleStore.save(v)
        // An already active vehicle stays active, and the first restored one is chosen only when
        // none is set.
        p.vehicles.firstOrNull()?.let { first ->
            if (VehicleStore.current == null) VehicleStore.setActive(first)
        }

        // Fault records, but never over one we already have.
        val dir = LogFiles.dir(context).apply { mkdirs() }
        for (fault in p.faults) {
            // Because existing files are never overwritten, a second fault with a blank name is
            // silently dropped.
            val name = fault.fileName.ifBlank { "faults-restored.txt" }
            val target = File(dir, name)
            // Names such as "../x" resolve outside the logs directory and are skipped.
            if (!isInside(dir, target)) continue
            // Write failures are swallowed, so one bad fault file does not abort the restore.
            if (!target.exists()) runCatching { target.writeText(fault.text) }
        }

        // The whole restored document is kept next to the logs under a timestamped name.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        val outFile = File(dir, "restored-$stamp.json")
        return outFile.name.takeIf { runCatching { outFile.writeText(p.rawJson) }.isSuccess }
    }

    /** True when [target] resolves to a file directly or indirectly under [base]. */
    private fun isInside(base: File, target: File): Boolean = runCatching {
        // canonicalFile resolves ".." and symbolic links, and any exception makes the check return
        // false.
        val basePath = base.canonicalFile.toPath()
        val targetPath = target.canonicalFile.toPath()
        // The directory itself does not count as inside it, so a name resolving to the directory
        // is rejected.
        targetPath != basePath && targetPath.startsWith(basePath)
    }.getOrDefault(false)

    private fun buildDocument(): String {
        val files = LogFiles.list(context)
        // Drive summaries are derived from every listed log file, not just the fault files.
        val drives = LogAnalysis.analyseAll(files.map { it.file })
        // Which 40 fault files are kept depends on the order LogFiles.list returns.
        val faults = files
            .filter { it.name.startsWith("faults-") }
            .take(MAX_FAULT_FILES)
            .mapNotNull { f -> runCatching { FaultRecord(f.name, f.file.readText()) }.getOrNull() }
        return BackupPayload.build(
            appVersion = BuildConfig.VERSION_NAME,
            createdAt = System.currentTimeMillis(),
            settings = SettingsStore.current,
            vehicles = VehicleStore.profiles.value,
            drives = drives,
            faults = faults,
        )
    }

    /**
     * Publish the configured relays as a NIP-65 relay list (kind 10002).
     */
    suspend fun publishRelayList(): BackupResult = withContext(Dispatchers.IO) {
        val account = NostrAccount.current
            ?: return@withContext BackupResult(false, "No Nostr key yet.")
        val signer = NostrAccount.signer()
            ?: return@withContext BackupResult(false, "No key available.")
        pool.relays = RelayStore.current
        // Adds one "r" tag per configured relay URL and leaves the content empty.
        val ev = UnsignedEvent(
            pubkey = account.pubkeyHex,
            createdAt = System.currentTimeMillis() / 1000,
            kind = 10002,
            tags = RelayStore.current.map { listOf("r", it) },
            content = "",
        )
        val acks = pool.publishWithAck(signer.sign(ev))
        val ok = acks.count { it.accepted }
        // Reports success when at least one relay accepts, for example "Relay list published to 1
        // of 3 relays."
        BackupResult(ok > 0, "Relay list published to $ok of ${acks.size} relays.", acks)
    }

    companion object {
        /** Base64 characters per backup part. */
        const val CHUNK_CHARS = 30000

        /** The one event that points at the parts. */
        const val MANIFEST_TAG = "obdlogger:backup"
        /**
         * Indexes start at 0, and each tag extends MANIFEST_TAG with ":", the backup's createdAt
         * and the index, so part 2 is tagged "obdlogger:backup:1700000000:2". Each backup's parts
         * thus replace none of an earlier backup's, which stays whole until its manifest is
         * replaced. Without [createdAt] it gives version 1's tag, "obdlogger:backup:2".
         */
        fun chunkTag(index: Int, createdAt: Long? = null) =
            if (createdAt == null) "obdlogger:backup:$index" else "obdlogger:backup:$createdAt:$index"

        // Cap on the number of fault files included in a backup.
        private const val MAX_FAULT_FILES = 40

        fun humanBytes(n: Int): String = when {
            n < 1024 -> "$n B"
            // Values are rounded half up, so 1536 bytes show as "2 kB" and 1,572,864 bytes fall
            // through to "1.5 MB".
            n < 1024 * 1024 -> "%.0f kB".format(Locale.US, n / 1024.0)
            else -> "%.1f MB".format(Locale.US, n / (1024.0 * 1024.0))
        }
    }
}
