/*
 * A signed Nostr event (NIP-01) and its JSON form. The id is the SHA-256 of the canonical
 * serialisation [0,pubkey,created_at,kind,tags,content], written by hand here because
 * org.json escapes characters (such as "/") that NIP-01 requires verbatim, which would give a
 * different hash from every other client and relay.
 */
package ee.alnoria.obdlogger.nostr

import org.json.JSONArray
import org.json.JSONObject

/**
 * A signed event as sent to and received from relays. Times are in seconds since the epoch;
 * [id], [pubkey] and [sig] are lowercase hex.
 */
data class Event(
    val id: String,
    val pubkey: String,
    val createdAt: Long,
    val kind: Int,
    val tags: List<List<String>>,
    val content: String,
    val sig: String,
) {
    /** The value of the first tag named [name], e.g. the `d` of a parameterised replaceable event. */
    fun tagValue(name: String): String? = tags.firstOrNull { it.size > 1 && it[0] == name }?.get(1)

    /** The event as the JSON object of an `["EVENT", …]` message. */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("pubkey", pubkey)
        put("created_at", createdAt)
        put("kind", kind)
        put("tags", tagsToJson(tags))
        put("content", content)
        put("sig", sig)
    }

    companion object {
        /** Hex SHA-256 of the NIP-01 serialisation of these fields. */
        fun computeId(pubkey: String, createdAt: Long, kind: Int, tags: List<List<String>>, content: String): String {
            val serialised = buildString {
                append("[0,")
                appendQuoted(pubkey)
                append(',').append(createdAt).append(',').append(kind).append(",[")
                tags.forEachIndexed { i, tag ->
                    if (i > 0) append(',')
                    append('[')
                    tag.forEachIndexed { j, value ->
                        if (j > 0) append(',')
                        appendQuoted(value)
                    }
                    append(']')
                }
                append("],")
                appendQuoted(content)
                append(']')
            }
            return Crypto.toHex(Crypto.sha256(serialised.toByteArray(Charsets.UTF_8)))
        }

        /** Tags as a JSON array of string arrays. */
        fun tagsToJson(tags: List<List<String>>): JSONArray = JSONArray().apply {
            tags.forEach { tag -> put(JSONArray().apply { tag.forEach { put(it) } }) }
        }

        /** Reads an event object as relays send it; throws when a field is missing. */
        fun fromJson(json: JSONObject): Event {
            val tagsJson = json.getJSONArray("tags")
            val tags = (0 until tagsJson.length()).map { i ->
                val tag = tagsJson.getJSONArray(i)
                (0 until tag.length()).map { tag.getString(it) }
            }
            return Event(
                id = json.getString("id"),
                pubkey = json.getString("pubkey"),
                createdAt = json.getLong("created_at"),
                kind = json.getInt("kind"),
                tags = tags,
                content = json.getString("content"),
                sig = json.getString("sig"),
            )
        }

        /**
         * NIP-01 escaping: only these seven characters are escaped, everything else (including
         * "/" and non-ASCII) is written as it is.
         */
        private fun StringBuilder.appendQuoted(s: String) {
            append('"')
            for (c in s) {
                when (c) {
                    '\n' -> append("\\n")
                    '"' -> append("\\\"")
                    '\\' -> append("\\\\")
                    '\r' -> append("\\r")
                    '\t' -> append("\\t")
                    '\b' -> append("\\b")
                    '\u000c' -> append("\\f")
                    else -> append(c)
                }
            }
            append('"')
        }
    }
}
