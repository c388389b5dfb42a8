/*
 * BIP-39 recovery phrases: random entropy plus a SHA-256 checksum, read as 11-bit indexes into
 * the standard 2048-word English list (res/raw/bip39_english, loaded by NostrAccount).
 */
package ee.alnoria.obdlogger.nostr

/** Turns entropy into recovery-phrase words. */
object Bip39 {

    /**
     * The phrase for the first 16 bytes of [entropy]: 128 bits and a 4-bit checksum give the
     * 12 words the account page shows. [wordlist] must be the 2048-word BIP-39 list.
     */
    fun encode(entropy: ByteArray, wordlist: List<String>): List<String> {
        // NostrAccount hands over a whole 32-byte key as entropy; 128 bits of it keep the phrase
        // at 12 words, still well beyond guessing.
        val ent = entropy.copyOf(16)
        val checksumBits = ent.size * 8 / 32
        val bits = ent + Crypto.sha256(ent)
        fun bit(i: Int) = (bits[i / 8].toInt() shr (7 - i % 8)) and 1
        val wordCount = (ent.size * 8 + checksumBits) / 11
        return List(wordCount) { w ->
            var index = 0
            for (i in 0 until 11) index = (index shl 1) or bit(w * 11 + i)
            wordlist[index]
        }
    }
}
