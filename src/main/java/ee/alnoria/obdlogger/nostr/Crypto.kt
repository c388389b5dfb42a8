/*
 * The secp256k1 and hashing primitives the Nostr code shares: new private keys, x-only public
 * keys (BIP-340), SHA-256, hex conversion and the NIP-44 v2 conversation key. The curve work is
 * done by secp256k1-kmp (libsecp256k1 through JNI); hashing and HMAC come from the JDK.
 */
package ee.alnoria.obdlogger.nostr

import fr.acinq.secp256k1.Secp256k1
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Key and hash helpers. Keys are raw byte arrays: private keys 32 bytes, public keys 32-byte
 * x-only as Nostr uses them.
 */
object Crypto {

    private val random = SecureRandom()

    /** A fresh random private key that libsecp256k1 accepts (non-zero and below the curve order). */
    fun generatePrivateKey(): ByteArray {
        while (true) {
            val key = ByteArray(32).also(random::nextBytes)
            if (Secp256k1.secKeyVerify(key)) return key
        }
    }

    /** The 32-byte x-only public key of [privkey]. */
    fun pubkeyFromPrivate(privkey: ByteArray): ByteArray =
        // pubkeyCreate gives the 65-byte uncompressed form 04||x||y; Nostr keeps only x.
        Secp256k1.pubkeyCreate(privkey).copyOfRange(1, 33)

    fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    /** Lowercase hex. */
    fun toHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }

    fun hexToBytes(hex: String): ByteArray =
        ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    /**
     * The NIP-44 v2 conversation key between [privkey] and the x-only [pubkey]: the x coordinate
     * of privkey·P, put through HKDF-extract with the salt "nip44-v2". It is symmetric, so both
     * sides (or one key talking to itself) get the same key.
     */
    fun conversationKey(privkey: ByteArray, pubkey: ByteArray): ByteArray {
        // An x-only key stands for the point with even y, which is the 02-prefixed compressed form.
        val point = Secp256k1.pubKeyTweakMul(byteArrayOf(2) + pubkey, privkey)
        // The product comes back uncompressed (04||x||y); the shared secret is x alone.
        val sharedX = point.copyOfRange(1, 33)
        return hmacSha256("nip44-v2".toByteArray(Charsets.UTF_8), sharedX)
    }

    /** HMAC-SHA256 of [data] under [key]; shared with [Nip44] for HKDF and the message MAC. */
    internal fun hmacSha256(key: ByteArray, vararg data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            data.forEach { update(it) }
            doFinal()
        }
}
