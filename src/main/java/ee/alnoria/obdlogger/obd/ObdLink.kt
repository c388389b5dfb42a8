/*
 * The text conversation with an OBD adapter that ElmSession drives: one command out, one reply
 * back. ObdTransport is the Bluetooth implementation.
 */
package ee.alnoria.obdlogger.obd

/**
 * A line-oriented link to an ELM327-style adapter.
 */
interface ObdLink {
    /**
     * Sends [cmd] and returns everything the adapter said before its `>` prompt.
     *
     * @throws ObdIoException when the link is down or no prompt arrives within [timeoutMs].
     */
    @Throws(ObdIoException::class)
    fun request(cmd: String, timeoutMs: Long): String

    /** Whether the link is open and has not failed; retries stop once it is false. */
    val alive: Boolean

    /** The recent exchanges, oldest first, for diagnostics. */
    val transcript: List<String>
}
