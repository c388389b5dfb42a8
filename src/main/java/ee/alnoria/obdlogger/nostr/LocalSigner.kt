/*
 * The Signer for a key held on this phone: signs an event's id with BIP-340 Schnorr through
 * libsecp256k1, with fresh auxiliary randomness for every signature as BIP-340 recommends.
 */
package ee.alnoria.obdlogger.nostr

import fr.acinq.secp256k1.Secp256k1
import java.security.SecureRandom

/** Signs events with [privkey], a 32-byte secp256k1 private key. */
class LocalSigner(private val privkey: ByteArray) : Signer {

    override val pubkeyHex: String = Crypto.toHex(Crypto.pubkeyFromPrivate(privkey))

    override suspend fun sign(unsigned: UnsignedEvent): Event {
        val auxRand = ByteArray(32).also(random::nextBytes)
        val sig = Secp256k1.signSchnorr(Crypto.hexToBytes(unsigned.id), privkey, auxRand)
        return unsigned.signedWith(Crypto.toHex(sig))
    }

    private companion object {
        val random = SecureRandom()
    }
}
