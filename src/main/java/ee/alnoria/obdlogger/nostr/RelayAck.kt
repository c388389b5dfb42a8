package ee.alnoria.obdlogger.nostr

/** One relay's answer to a published event. */
data class RelayAck(val url: String, val accepted: Boolean, val message: String = "")
