/*
 * NIP-06: the Nostr key behind a BIP-39 recovery phrase. The phrase becomes a BIP-39 seed
 * (PBKDF2-HMAC-SHA512, 2048 rounds, salt "mnemonic" with an empty passphrase), and the key is the
 * BIP-32 child at m/44'/1237'/0'/0/0, 1237 being Nostr's SLIP-44 coin type.
 */
package ee.alnoria.obdlogger.nostr

import fr.acinq.secp256k1.Secp256k1
import java.text.Normalizer
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/** Derives the private key of a recovery phrase. */
object Nip06 {

    private const val HARDENED = 0x80000000L

    /** The 32-byte private key NIP-06 derives from [mnemonic] (words separated by single spaces). */
    fun keyFromMnemonic(mnemonic: String): ByteArray {
        // BIP-39 hashes the NFKD form; for the English list this changes nothing, but it is the rule.
        val spec = PBEKeySpec(Normalizer.normalize(mnemonic, Normalizer.Form.NFKD).toCharArray(), "mnemonic".toByteArray(), 2048, 512)
        val seed = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512").generateSecret(spec).encoded

        val master = hmacSha512("Bitcoin seed".toByteArray(), seed)
        var key = master.copyOfRange(0, 32)
        var chainCode = master.copyOfRange(32, 64)
        for (index in longArrayOf(44 + HARDENED, 1237 + HARDENED, HARDENED, 0, 0)) {
            // Hardened steps hash the private key, normal steps the compressed public key (BIP-32 CKDpriv).
            val data = if (index >= HARDENED) byteArrayOf(0) + key
            else Secp256k1.pubKeyCompress(Secp256k1.pubkeyCreate(key))
            val i = hmacSha512(chainCode, data + ser32(index))
            // The child key is IL + parent key mod n, which privKeyTweakAdd computes.
            key = Secp256k1.privKeyTweakAdd(key, i.copyOfRange(0, 32))
            chainCode = i.copyOfRange(32, 64)
        }
        return key
    }

    private fun ser32(i: Long): ByteArray = ByteArray(4) { (i shr (24 - 8 * it)).toByte() }

    private fun hmacSha512(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA512").run {
            init(SecretKeySpec(key, "HmacSHA512"))
            doFinal(data)
        }
}
