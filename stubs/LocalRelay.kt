/*
 * Stand-in (host/test only): a Nostr relay on the loopback interface, so backup, restore, relay
 * checks and the relay list can run without the internet. It speaks NIP-01 over WebSocket on an
 * ephemeral port, served by OkHttp's MockWebServer: EVENT is checked (id recomputed with the app's
 * Event.computeId, BIP-340 signature verified) and answered with OK; REQ gets the stored events
 * matching its filters, then EOSE, and stays open for new matching events until CLOSE.
 * Replaceable kinds (0, 3, 10000-19999) and parameterised replaceable kinds (30000-39999, per
 * d tag) keep only their newest version. Events live in memory for the relay's lifetime.
 * Use: `LocalRelay().use { RelayStore.add(it.url); ... }`.
 */
package ee.alnoria.obdlogger.stubs

import ee.alnoria.obdlogger.nostr.Crypto
import ee.alnoria.obdlogger.nostr.Event
import fr.acinq.secp256k1.Secp256k1
import java.io.Closeable
import java.net.InetAddress
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/** An in-memory NIP-01 relay; it is listening once constructed, at [url]. */
class LocalRelay : Closeable {

    private val server = MockWebServer()
    private val lock = Any()
    private val events = mutableListOf<Event>()
    /** Open subscriptions per connection: subscription id to its filters. */
    private val subs = HashMap<WebSocket, MutableMap<String, List<JSONObject>>>()

    /** `ws://127.0.0.1:PORT`, to be given to `RelayStore.add`. */
    val url: String

    /** A snapshot of the events the relay holds. */
    val stored: List<Event> get() = synchronized(lock) { events.toList() }

    private val listener = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = runCatching { JSONArray(text) }.getOrNull()
                ?: return send(webSocket, "NOTICE", "invalid: not a JSON array")
            when (msg.optString(0)) {
                "EVENT" -> onEvent(webSocket, msg.optJSONObject(1))
                "REQ" -> onReq(webSocket, msg.optString(1), (2 until msg.length()).mapNotNull { msg.optJSONObject(it) })
                "CLOSE" -> synchronized(lock) { subs[webSocket]?.remove(msg.optString(1)) }
                else -> send(webSocket, "NOTICE", "invalid: unknown message ${msg.optString(0)}")
            }
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) { subs[webSocket] = HashMap() }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            synchronized(lock) { subs.remove(webSocket) }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(lock) { subs.remove(webSocket) }
        }
    }

    init {
        // Every request is upgraded; the same listener serves all connections.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(listener)
        }
        val loopback = InetAddress.getLoopbackAddress()
        server.start(loopback, 0)
        url = "ws://${loopback.hostAddress}:${server.port}"
    }

    override fun close() = server.shutdown()

    private fun onEvent(ws: WebSocket, json: JSONObject?) {
        val id = json?.optString("id").orEmpty()
        val event = json?.let { runCatching { Event.fromJson(it) }.getOrNull() }
            ?: return send(ws, "OK", id, false, "invalid: malformed event")
        if (Event.computeId(event.pubkey, event.createdAt, event.kind, event.tags, event.content) != event.id) {
            return send(ws, "OK", id, false, "invalid: bad event id")
        }
        val sigOk = runCatching {
            Secp256k1.verifySchnorr(Crypto.hexToBytes(event.sig), Crypto.hexToBytes(event.id), Crypto.hexToBytes(event.pubkey))
        }.getOrDefault(false)
        if (!sigOk) return send(ws, "OK", id, false, "invalid: bad signature")

        val listeners = synchronized(lock) {
            if (events.any { it.id == event.id }) return send(ws, "OK", id, true, "duplicate: already have this event")
            val older = events.filter { sameSlot(it, event) }
            // NIP-01: the newest version stays; on equal created_at, the lowest id.
            if (older.any { it.createdAt > event.createdAt || (it.createdAt == event.createdAt && it.id < event.id) }) {
                return send(ws, "OK", id, false, "blocked: a newer version is stored")
            }
            events.removeAll(older)
            events += event
            // Live subscriptions that want the new event, gathered under the lock, sent outside it.
            subs.flatMap { (socket, map) ->
                map.filterValues { filters -> filters.any { matches(event, it) } }.keys.map { socket to it }
            }
        }
        send(ws, "OK", id, true, "")
        listeners.forEach { (socket, sub) -> send(socket, "EVENT", sub, event.toJson()) }
    }

    private fun onReq(ws: WebSocket, sub: String, filters: List<JSONObject>) {
        val found = synchronized(lock) {
            subs.getOrPut(ws) { HashMap() }[sub] = filters
            // Each filter is applied on its own (with its own limit); the results are joined.
            filters.flatMap { filter ->
                val hits = events.filter { matches(it, filter) }
                    .sortedWith(compareByDescending<Event> { it.createdAt }.thenBy { it.id })
                if (filter.has("limit")) hits.take(filter.getInt("limit")) else hits
            }.distinctBy { it.id }
        }
        found.forEach { send(ws, "EVENT", sub, it.toJson()) }
        send(ws, "EOSE", sub)
    }

    /** True when [a] and [b] are versions of one replaceable event, so only one may be kept. */
    private fun sameSlot(a: Event, b: Event): Boolean {
        if (a.pubkey != b.pubkey || a.kind != b.kind) return false
        return when (a.kind) {
            0, 3, in 10000..19999 -> true
            in 30000..39999 -> (a.tagValue("d") ?: "") == (b.tagValue("d") ?: "")
            else -> false
        }
    }

    /** NIP-01 filter: every field given must match; list fields match any of their values. */
    private fun matches(e: Event, f: JSONObject): Boolean {
        fun list(key: String): List<String>? = f.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.get(it).toString() } }
        list("ids")?.let { if (e.id !in it) return false }
        list("authors")?.let { if (e.pubkey !in it) return false }
        list("kinds")?.let { if (e.kind.toString() !in it) return false }
        if (f.has("since") && e.createdAt < f.getLong("since")) return false
        if (f.has("until") && e.createdAt > f.getLong("until")) return false
        for (key in f.keys()) {
            if (!key.startsWith("#") || key.length != 2) continue
            val wanted = list(key) ?: continue
            if (e.tags.none { it.size > 1 && it[0] == key.substring(1) && it[1] in wanted }) return false
        }
        return true
    }

    private fun send(ws: WebSocket, vararg parts: Any) {
        ws.send(JSONArray().apply { parts.forEach { put(it) } }.toString())
    }
}
