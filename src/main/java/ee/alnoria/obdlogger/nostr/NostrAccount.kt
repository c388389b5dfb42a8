/*
 * Keeps the device's single Nostr identity in encrypted preferences and publishes it as a
 * StateFlow. init must run first: it opens the store, loads the BIP39 word list from a raw
 * resource and restores the account from the stored public key. createNew, importNsec and
 * importMnemonic all end in saveKey, which writes the private key, public key and optional phrase
 * and then updates the flow. forget clears all three. signer, privateKey and the export functions
 * read stored values back, and return null before init or when no key is saved.
 */
package ee.alnoria.obdlogger.nostr

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import ee.alnoria.obdlogger.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The device's own Nostr identity — the key events are signed with.
 *
 * The private key is kept in [EncryptedSharedPreferences], backed by an
 * Android Keystore AES key, so it is encrypted at rest and never written in
 * plaintext. The recovery phrase is stored alongside it for the same reason.
 */
object NostrAccount {

    private const val KEY_PRIVKEY = "privkey_hex"
    private const val KEY_PUBKEY = "pubkey_hex"
    private const val KEY_MNEMONIC = "mnemonic"

    /**
     * Holds only the public side; hasRecoveryPhrase records whether a phrase was stored with the
     * key.
     */
    data class Account(val pubkeyHex: String, val hasRecoveryPhrase: Boolean) {
        /**
         * If bech32 encoding throws, the raw hex is shown instead.
         */
        val npub: String get() = runCatching { Bech32.npub(pubkeyHex) }.getOrDefault(pubkeyHex)
        /**
         * Strings longer than 20 characters become the first 12, an ellipsis and the last 6, so 19
         * characters in all; a 63-character npub shrinks this way, a 20-character one is shown
         * whole.
         */
        val short: String get() = npub.let { if (it.length > 20) it.take(12) + "…" + it.takeLast(6) else it }
    }

    /**
     * Null until init finds a stored public key, and null again after forget.
     */
    private val _account = MutableStateFlow<Account?>(null)
    val account: StateFlow<Account?> = _account

    private var prefs: SharedPreferences? = null
    private var wordlist: List<String> = emptyList()

    /** The current identity, or null when no account has been created yet. */
    val current: Account? get() = _account.value

    fun init(context: Context) {
        // Repeat calls do nothing, so only the first call opens the store and loads the word list.
        if (prefs != null) return
        val app = context.applicationContext
        prefs = EncryptedSharedPreferences.create(
            app,
            "obdlogger_identity",
            MasterKey.Builder(app).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
        // A missing or unreadable resource leaves the list empty; createNew then stores a
        // phraseless key and importMnemonic skips the word check.
        wordlist = runCatching {
            app.resources.openRawResource(R.raw.bip39_english).bufferedReader().readLines()
                .map { it.trim() }.filter { it.isNotEmpty() }
        }.getOrDefault(emptyList())
        _account.value = load()
    }

    /**
     * Reads only the public key and whether a phrase exists; the private key is read later, by
     * signer or privateKey.
     */
    private fun load(): Account? {
        val p = prefs ?: return null
        val pubkey = p.getString(KEY_PUBKEY, null) ?: return null
        return Account(pubkey, p.getString(KEY_MNEMONIC, null) != null)
    }

    /**
     * Generate a fresh account and return its recovery phrase, or an empty list
     * when no word list is available.
     */
    fun createNew(): List<String> {
        val entropy = Crypto.generatePrivateKey()
        // Only a full 2048-word list is used; a shorter list counts as no list.
        val words = if (wordlist.size != 2048) emptyList() else Bip39.encode(entropy, wordlist)

        if (words.isEmpty()) {
            // No word list to build from — fall back to a raw key and no phrase.
            saveKey(entropy, mnemonic = null)
            return emptyList()
        }

        // The key is derived from the phrase, so that the phrase recovers it.
        val mnemonic = words.joinToString(" ")
        saveKey(Nip06.keyFromMnemonic(mnemonic), mnemonic)
        return words
    }

    /**
     * Import an identity from an `nsec1…` string. Tolerant of surrounding
     * whitespace.
     */
    fun importNsec(nsec: String) {
        val key = Bech32.decodeNsec(nsec.trim())
        // Check the key yields a public key before storing it.
        val pubkey = Crypto.pubkeyFromPrivate(key)
        require(pubkey.size == 32) { "Key did not produce a public key" }
        saveKey(key, mnemonic = null)
    }

    /**
     * Import an identity from a BIP39 recovery phrase.
     *
     * The phrase must have 12, 15, 18, 21 or 24 words; anything else is
     * refused. When the word list is loaded, every word must be in it.
     */
    fun importMnemonic(phrase: String) {
        // Case and spacing are normalised, so "  Abandon\n ability " becomes ["abandon",
        // "ability"].
        val words = phrase.trim().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }

        // Accepts 12 to 24 words in steps of three.
        require(words.size in setOf(12, 15, 18, 21, 24)) {
            "A recovery phrase is 12 or 24 words; this one has ${words.size}"
        }
        if (wordlist.size == 2048) {
            val unknown = words.filter { it !in wordlist }
            require(unknown.isEmpty()) { "Not in the word list: ${unknown.joinToString(", ")}" }
        }

        // The phrase is stored lowercase with single spaces, and exportMnemonic returns that form.
        val mnemonic = words.joinToString(" ")
        saveKey(Nip06.keyFromMnemonic(mnemonic), mnemonic)
    }

    /**
     * Does nothing when init has not run. Saving a key without a phrase removes any stored phrase,
     * so a phrase is never kept beside a key it did not come from.
     */
    private fun saveKey(privkey: ByteArray, mnemonic: String?) {
        val p = prefs ?: return
        val pubkey = Crypto.pubkeyFromPrivate(privkey)
        val editor = p.edit()
            .putString(KEY_PRIVKEY, Crypto.toHex(privkey))
            .putString(KEY_PUBKEY, Crypto.toHex(pubkey))
        if (mnemonic != null) editor.putString(KEY_MNEMONIC, mnemonic) else editor.remove(KEY_MNEMONIC)
        // apply writes in the background; the flow is updated at once, without waiting for the
        // disk.
        editor.apply()
        _account.value = Account(Crypto.toHex(pubkey), mnemonic != null)
    }

    /** A signer over the current identity, or null if there is none. */
    fun signer(): LocalSigner? {
        val p = prefs ?: return null
        // A new LocalSigner is built from the stored hex on every call.
        return p.getString(KEY_PRIVKEY, null)?.let { LocalSigner(Crypto.hexToBytes(it)) }
    }

    fun privateKey(): ByteArray? = prefs?.getString(KEY_PRIVKEY, null)?.let(Crypto::hexToBytes)

    /** The private key as bech32 `nsec1…`, for the user to back up. */
    fun exportNsec(): String? = privateKey()?.let(Bech32::nsec)

    fun exportMnemonic(): String? = prefs?.getString(KEY_MNEMONIC, null)

    /** Delete the identity. Irreversible unless the recovery phrase was kept. */
    fun forget() {
        // All three entries go together, so load finds no account afterwards.
        prefs?.edit()?.remove(KEY_PRIVKEY)?.remove(KEY_PUBKEY)?.remove(KEY_MNEMONIC)?.apply()
        _account.value = null
    }
}
