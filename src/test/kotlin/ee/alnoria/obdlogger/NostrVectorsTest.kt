/*
 * The published test vectors the Nostr key and backup code must meet: NIP-06 (phrase to key),
 * NIP-19 (bech32 keys, wrong prefix and checksum refused), BIP-39 (entropy to words), BIP-340
 * (public key, and signatures that verify), NIP-44 v2 (conversation key, an official payload,
 * MAC and version checks, padding) and the NIP-01 event id with its escapes.
 */
package ee.alnoria.obdlogger

import ee.alnoria.obdlogger.nostr.Bech32
import ee.alnoria.obdlogger.nostr.Bip39
import ee.alnoria.obdlogger.nostr.Crypto
import ee.alnoria.obdlogger.nostr.Event
import ee.alnoria.obdlogger.nostr.LocalSigner
import ee.alnoria.obdlogger.nostr.Nip06
import ee.alnoria.obdlogger.nostr.Nip44
import ee.alnoria.obdlogger.nostr.UnsignedEvent
import fr.acinq.secp256k1.Secp256k1
import java.security.MessageDigest
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric is needed because the BIP-39 test reads its word list from an Android raw resource
 * through Fixture.app.
 */
@RunWith(RobolectricTestRunner::class)
class NostrVectorsTest {
    private fun hex(s: String) = Crypto.hexToBytes(s)
    private fun pub(priv: String) = Crypto.toHex(Crypto.pubkeyFromPrivate(hex(priv)))
    /**
     * Checks both the exception type and its exact message, so the wording of each refusal is part
     * of what is tested.
     */
    private fun refused(message: String, block: () -> Unit) =
        assertEquals(message, assertThrows(IllegalArgumentException::class.java, block).message)

    @Test
    fun nip06AndNip19() {
        val key = Nip06.keyFromMnemonic("leader monkey parrot ring guide accident before fence cannon height naive bean")
        assertEquals("7f7ff03d123792d6ac594bfa67bf6d0c0ab55b6b1fdb6249303fe861f1ccba9a", Crypto.toHex(key))
        assertEquals("nsec10allq0gjx7fddtzef0ax00mdps9t2kmtrldkyjfs8l5xruwvh2dq0lhhkp", Bech32.nsec(key))

        val nsec = "nsec1vl029mgpspedva04g90vltkh6fvh240zqtv9k0t9af8935ke9laqsnlfe5"
        // The nsec is upper-cased before decoding, so an all-uppercase bech32 string is accepted
        // and gives the same key.
        assertEquals("67dea2ed018072d675f5415ecfaed7d2597555e202d85b3d65ea4e58d2d92ffa", Crypto.toHex(Bech32.decodeNsec(nsec.uppercase())))
        assertEquals("npub10elfcs4fr0l0r8af98jlmgdh9c8tcxjvz9qkw038js35mp4dma8qzvjptg",
            Bech32.npub(pub("67dea2ed018072d675f5415ecfaed7d2597555e202d85b3d65ea4e58d2d92ffa")))
        // A valid npub fed to decodeNsec fails on its prefix, not on its checksum.
        refused("Not an nsec key") { Bech32.decodeNsec("npub10elfcs4fr0l0r8af98jlmgdh9c8tcxjvz9qkw038js35mp4dma8qzvjptg") }
        // The last character, '5', becomes 'q', so only the checksum no longer matches.
        refused("Bad checksum") { Bech32.decodeNsec(nsec.dropLast(1) + "q") }
        // 'b' is not in the bech32 alphabet, and the message names the offending character.
        refused("Invalid character 'b'") { Bech32.decodeNsec(nsec.replace('v', 'b')) }
    }

    @Test
    fun bip39AndBip340() {
        // Blank lines are dropped, so a trailing newline in the resource does not add an empty
        // word.
        val words = Fixture.app.resources.openRawResource(R.raw.bip39_english).bufferedReader().readLines().filter { it.isNotBlank() }
        fun phrase(entropy: String) = Bip39.encode(hex(entropy), words).joinToString(" ")
        assertEquals("abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about", phrase("00".repeat(16)))
        assertEquals("legal winner thank year wave sausage worth useful legal winner thank yellow", phrase("7f".repeat(16)))
        assertEquals("letter advice cage absurd amount doctor acoustic avoid letter advice cage above", phrase("80".repeat(16)))
        // A 32-byte key as entropy: only its first 16 bytes make the 12 words.
        assertEquals("zoo zoo zoo zoo zoo zoo zoo zoo zoo zoo zoo wrong", phrase("ff".repeat(16) + "00".repeat(16)))

        // The private key with value 3, written as 32 bytes.
        val sec = "00".repeat(31) + "03"
        assertEquals("f9308a019258c31049344f85f89d5229b531c845836f99b08601f113bce036f9", pub(sec))
        val signer = LocalSigner(hex(sec))
        // sign is a suspend function, hence runBlocking; the event has created_at 1_700_000_000,
        // kind 1, no tags and content "hi".
        val event = runBlocking { signer.sign(UnsignedEvent(signer.pubkeyHex, 1_700_000_000, 1, emptyList(), "hi")) }
        // The secp256k1 library verifies the signature on its own, so a signer that agreed only
        // with itself would still fail here.
        assertTrue(Secp256k1.verifySchnorr(hex(event.sig), hex(event.id), hex(event.pubkey)))
    }

    @Test
    fun nip44v2() {
        val sec1 = "00".repeat(31) + "01"
        val sec2 = "00".repeat(31) + "02"
        val key = Crypto.conversationKey(hex(sec1), hex(pub(sec2)))
        assertEquals("c41c775356fd92eadc63ff5a0dc1da211b268cbea22316767095b2871ea1412d", Crypto.toHex(key))
        // The conversation key is symmetric: sec1 with pub2 gives the same bytes as sec2 with
        // pub1.
        assertEquals(Crypto.toHex(key), Crypto.toHex(Crypto.conversationKey(hex(sec2), hex(pub(sec1)))))
        val official = "AgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAABee0G5VSK0/9YypIObAtDKfYEAjD35uVkHyB0F4DwrcNaCXlCWZKaArsGrY6M9wnuTMxWfp1RTN9Xga8no+kF5Vsb"
        assertEquals("a", Nip44.decrypt(official, key))
        assertEquals("🍕🫃 ü/\"x\"", Nip44.decrypt(Nip44.encrypt("🍕🫃 ü/\"x\"", key), key))

        val bytes = Base64.getDecoder().decode(official)
        // Each tampered payload starts from a fresh copy, so one mutation never carries into the
        // next check.
        fun with(index: Int, value: Int) = Base64.getEncoder().encodeToString(bytes.copyOf().also { it[index] = value.toByte() })
        refused("Invalid MAC") { Nip44.decrypt(with(bytes.size - 1, bytes.last() + 1), key) }
        // Byte 40 lies past the version byte and the 32-byte nonce, inside the encrypted part, so
        // the MAC check also catches a change there.
        refused("Invalid MAC") { Nip44.decrypt(with(40, bytes[40] + 1), key) }
        // Byte 0 is the version, and this refusal comes with its own message, different from the
        // MAC failure.
        refused("Unknown encryption version") { Nip44.decrypt(with(0, 1), key) }
        refused("Plaintext must be 1 to 65535 bytes") { Nip44.encrypt("", key) }
        // NIP-44's calc_padded_len: version, nonce, u16 length, padded text, MAC.
        for ((length, padded) in listOf(1 to 32, 32 to 32, 33 to 64, 65 to 96, 320 to 320, 515 to 640, 65535 to 65536)) {
            // For example, 33 characters pad to 64, so the decoded payload is 1 + 32 + 2 + 64 + 32
            // = 131 bytes; 65535 pads to 65536, giving 65603.
            assertEquals("length $length", 1 + 32 + 2 + padded + 32, Base64.getDecoder().decode(Nip44.encrypt("x".repeat(length), key)).size)
        }
    }

    @Test
    fun eventIdHashesTheNip01SerialisationWithItsEscapes() {
        // The same public key that private key 3 gives in bip39AndBip340.
        val pk = "f9308a019258c31049344f85f89d5229b531c845836f99b08601f113bce036f9"
        val content = "line1\nline2\t\"q\" \\ é/🍕\r\b\u000c"
        // A raw string, so its backslashes are literal JSON escapes: newline, tab, quote,
        // backslash, CR, \b and \f are escaped, while é, the emoji and "/" pass through as they
        // are, and the quote inside a tag value is escaped too.
        val serialised = """[0,"$pk",1700000000,1,[["t","a/b"],["e","q\"t"]],"line1\nline2\t\"q\" \\ é/🍕\r\b\f"]"""
        // toByteArray encodes as UTF-8, so the multi-byte characters are hashed as UTF-8 bytes.
        val expected = Crypto.toHex(MessageDigest.getInstance("SHA-256").digest(serialised.toByteArray()))
        assertEquals(expected, Event.computeId(pk, 1_700_000_000, 1, listOf(listOf("t", "a/b"), listOf("e", "q\"t")), content))
    }
}
