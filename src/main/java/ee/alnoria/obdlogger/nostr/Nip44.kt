/*
 * NIP-44 version 2 encryption of a string under a conversation key (see Crypto.conversationKey).
 * A random 32-byte nonce is expanded with HKDF into a ChaCha20 key, a ChaCha20 nonce and an HMAC
 * key; the text is length-prefixed and zero-padded so the ciphertext hides its exact length, then
 * encrypted, authenticated with HMAC-SHA256 over nonce||ciphertext, and sent as base64 of
 * version(2)||nonce||ciphertext||mac.
 */
package ee.alnoria.obdlogger.nostr

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.ChaCha20ParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** NIP-44 v2 payloads, as used for the encrypted backup parts and manifest. */
object Nip44 {

    private const val VERSION: Byte = 2
    private val random = SecureRandom()

    /** Encrypts [plaintext] (1 to 65535 UTF-8 bytes) into a base64 payload. */
    fun encrypt(plaintext: String, conversationKey: ByteArray): String =
        encrypt(plaintext, conversationKey, ByteArray(32).also(random::nextBytes))

    /** The encryption with a given nonce, kept apart so the published test vectors can be checked. */
    private fun encrypt(plaintext: String, conversationKey: ByteArray, nonce: ByteArray): String {
        val (chachaKey, chachaNonce, hmacKey) = messageKeys(conversationKey, nonce)
        val ciphertext = chacha20(chachaKey, chachaNonce, pad(plaintext))
        val mac = Crypto.hmacSha256(hmacKey, nonce, ciphertext)
        return Base64.getEncoder().encodeToString(byteArrayOf(VERSION) + nonce + ciphertext + mac)
    }

    /** Decrypts a payload made by [encrypt]; throws when the version, MAC or padding is wrong. */
    fun decrypt(payload: String, conversationKey: ByteArray): String {
        val data = Base64.getDecoder().decode(payload)
        require(data.size >= 99 && data[0] == VERSION) { "Unknown encryption version" }
        val nonce = data.copyOfRange(1, 33)
        val ciphertext = data.copyOfRange(33, data.size - 32)
        val mac = data.copyOfRange(data.size - 32, data.size)
        val (chachaKey, chachaNonce, hmacKey) = messageKeys(conversationKey, nonce)
        // Constant-time comparison, so the check leaks nothing about how much of the MAC matched.
        require(MessageDigest.isEqual(mac, Crypto.hmacSha256(hmacKey, nonce, ciphertext))) { "Invalid MAC" }
        return unpad(chacha20(chachaKey, chachaNonce, ciphertext))
    }

    /** HKDF-expand of the conversation key with the nonce as info, cut into the three keys. */
    private fun messageKeys(conversationKey: ByteArray, nonce: ByteArray): Triple<ByteArray, ByteArray, ByteArray> {
        var okm = ByteArray(0)
        var block = ByteArray(0)
        var counter = 1
        while (okm.size < 76) {
            block = Crypto.hmacSha256(conversationKey, block, nonce, byteArrayOf(counter++.toByte()))
            okm += block
        }
        return Triple(okm.copyOfRange(0, 32), okm.copyOfRange(32, 44), okm.copyOfRange(44, 76))
    }

    /**
     * ChaCha20 from block counter 0; encryption and decryption are the same XOR. Conscrypt (the
     * provider on Android, and first under Robolectric) takes the nonce as an IvParameterSpec and
     * gives wrong output, not an error, for a ChaCha20ParameterSpec; the JDK's own provider takes
     * only ChaCha20ParameterSpec. So the IV form is tried first and the JDK form when it is refused.
     */
    private fun chacha20(key: ByteArray, nonce: ByteArray, data: ByteArray): ByteArray {
        val secret = SecretKeySpec(key, "ChaCha20")
        val cipher = runCatching {
            Cipher.getInstance("ChaCha20").apply { init(Cipher.ENCRYPT_MODE, secret, IvParameterSpec(nonce)) }
        }.getOrElse {
            Cipher.getInstance("ChaCha20").apply { init(Cipher.ENCRYPT_MODE, secret, ChaCha20ParameterSpec(nonce, 0)) }
        }
        return cipher.doFinal(data)
    }

    /** Padded length: 32 bytes at least, then steps that grow with the size (NIP-44's calc_padded_len). */
    private fun paddedLength(length: Int): Int {
        if (length <= 32) return 32
        val nextPower = Integer.highestOneBit(length - 1) shl 1
        val chunk = if (nextPower <= 256) 32 else nextPower / 8
        return chunk * ((length - 1) / chunk + 1)
    }

    /** Big-endian u16 length, the text, then zeros up to the padded length. */
    private fun pad(plaintext: String): ByteArray {
        val bytes = plaintext.toByteArray(Charsets.UTF_8)
        require(bytes.size in 1..65535) { "Plaintext must be 1 to 65535 bytes" }
        val out = ByteArray(2 + paddedLength(bytes.size))
        out[0] = (bytes.size shr 8).toByte()
        out[1] = bytes.size.toByte()
        bytes.copyInto(out, 2)
        return out
    }

    private fun unpad(padded: ByteArray): String {
        val length = ((padded[0].toInt() and 0xff) shl 8) or (padded[1].toInt() and 0xff)
        require(length > 0 && padded.size == 2 + paddedLength(length)) { "Invalid padding" }
        return String(padded, 2, length, Charsets.UTF_8)
    }
}
