package ee.alnoria.obdlogger.nostr

/**
 * Produces a signed [Event] for an [UnsignedEvent].
 */
interface Signer {

    /** Public key, in hex, of the author of every signed event. */
    val pubkeyHex: String

    /** Returns the signed event. */
    suspend fun sign(unsigned: UnsignedEvent): Event
}
