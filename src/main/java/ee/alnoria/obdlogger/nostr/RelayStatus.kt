package ee.alnoria.obdlogger.nostr

/**
 * Health of one relay.
 */
data class RelayStatus(
    val url: String,
    val reachable: Boolean,
    val latencyMs: Long?,
    /** Count of stored events, when the relay reports one. */
    val eventCount: Int? = null,
    /** Why it is unreachable, when it is. */
    val error: String? = null,
)
