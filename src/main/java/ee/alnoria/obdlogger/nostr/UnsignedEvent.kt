/*
 * Holds an event's fields with an id derived on construction, ready for a Signer; signedWith turns
 * it into an Event carrying the given signature.
 */
package ee.alnoria.obdlogger.nostr

import org.json.JSONObject

/**
 * An event whose [id] has been computed but which has not been signed yet.
 */
data class UnsignedEvent(
    val pubkey: String,
    val createdAt: Long,
    val kind: Int,
    val tags: List<List<String>>,
    val content: String,
) {
    /**
     * copy recomputes id, so it always matches the fields, though equality ignores it.
     */
    val id: String = Event.computeId(pubkey, createdAt, kind, tags, content)

    /** The event as JSON, without a signature. */
    fun toUnsignedJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("pubkey", pubkey)
        put("created_at", createdAt)
        put("kind", kind)
        put("tags", Event.tagsToJson(tags))
        put("content", content)
    }

    /**
     * Reuses id unchanged rather than recomputing it.
     */
    fun signedWith(sig: String): Event = Event(
        id = id,
        pubkey = pubkey,
        createdAt = createdAt,
        kind = kind,
        tags = tags,
        content = content,
        sig = sig,
    )
}
