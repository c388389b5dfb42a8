/*
 * Talks to a set of Nostr relays over WebSocket using NIP-01 JSON array messages, opening a fresh
 * socket per relay per operation through one shared OkHttp client. Publishing is either
 * fire-and-forget or waits for each relay's OK reply. Reading is either a live Flow that
 * deduplicates events across relays or a one-shot fetch that ends at each relay's EOSE, and a
 * health check measures connect latency and counts stored events. The suspending operations run
 * one coroutine per relay on Dispatchers.IO, wrap listener callbacks in
 * suspendCancellableCoroutine and bound them with withTimeoutOrNull, so every relay yields a
 * result or finishes. Subscription ids come from one shared atomic counter, so concurrent requests
 * from this pool never reuse an id.
 */
package ee.alnoria.obdlogger.nostr

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.awaitClose
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Minimal NIP-01 client: connect to several relays over WebSocket, publish/subscribe.
 */
class RelayPool(relays: List<String> = DEFAULT_RELAYS) {

    /**
     * Volatile so a list replaced from another thread is seen by the next call; each operation
     * iterates the list it read when it began, so a replacement does not affect requests already
     * running.
     */
    @Volatile var relays: List<String> = relays

    /**
     * Pings every 20 seconds keep idle sockets alive and detect dead ones. A read timeout of zero
     * disables OkHttp's read timeout, so long-lived subscriptions are not dropped while waiting
     * for events; one-shot calls are bounded by withTimeoutOrNull instead.
     */
    private val client = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    /**
     * Shared by subscribe, checkOne and fetchOne; prefixes differ per operation but the number
     * always increases, e.g. ironstr-1, health-2, obd-3.
     */
    private val subCounter = AtomicInteger(0)

    /**
     * Returns immediately without waiting for a connection or reply; a relay whose URL fails to
     * build a Request is skipped silently.
     */
    fun publish(event: Event) {
        // Serialized once as ["EVENT", {...}] and reused for every relay.
        val msg = JSONArray().put("EVENT").put(event.toJson()).toString()
        relays.forEach { url ->
            val request = runCatching {
                Request.Builder().url(normalizeRelayUrl(url)).build()
            }.getOrNull() ?: return@forEach
            client.newWebSocket(request, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // Sending waits for onOpen so the frame goes out only after the handshake
                    // succeeded.
                    webSocket.send(msg)
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // The first text message of any kind closes the socket with normal-closure
                    // code 1000.
                    webSocket.close(1000, null)
                }
            })
        }
    }

    /**
     * Cold flow: each collection opens its own sockets under a new subscription id, and cancelling
     * the collector closes them through awaitClose. The flow does not end on EOSE; it stays open
     * for new events.
     */
    fun subscribe(filter: JSONObject): Flow<Event> = callbackFlow {
        val subId = "ironstr-${subCounter.incrementAndGet()}"
        // Concurrent set because listener callbacks run on OkHttp threads.
        val seen = ConcurrentHashMap.newKeySet<String>()
        val eosed = ConcurrentHashMap.newKeySet<String>()
        val sockets = mutableListOf<WebSocket>()
        val reqMsg = JSONArray().put("REQ").put(subId).put(filter).toString()
        // Relays whose URL fails to build a Request are dropped here, keeping each url paired with
        // its request.
        val validRelays = relays.mapNotNull { url ->
            runCatching {
                url to Request.Builder().url(normalizeRelayUrl(url)).build()
            }.getOrNull()
        }

        // With no usable relay the flow completes immediately and empty instead of waiting forever
        // in awaitClose.
        if (validRelays.isEmpty()) {
            close()
            return@callbackFlow
        }

        validRelays.forEach { (url, request) ->
            sockets.add(client.newWebSocket(request, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    webSocket.send(reqMsg)
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    val arr = runCatching { JSONArray(text) }.getOrNull() ?: return
                    // Ignores frames for other subscription ids, including NOTICE frames whose
                    // second element is not this id.
                    if (arr.optString(1) != subId) return
                    when (arr.optString(0)) {
                        "EVENT" -> {
                            // Malformed event objects are dropped.
                            val event = runCatching { Event.fromJson(arr.getJSONObject(2)) }.getOrNull() ?: return
                            // Same event may arrive from several relays; emit it once
                            if (seen.add(event.id)) trySend(event)
                        }
                        "EOSE" -> eosed.add(url)
                    }
                }
            }))
        }

        awaitClose {
            // Close errors are ignored so one bad socket does not stop the others from closing.
            sockets.forEach { runCatching { it.close(1000, null) } }
        }
    }

    /**
     * Publish to all relays and wait for each relay's NIP-01 `["OK", id, accepted, message]`.
     * Returns one entry per relay (timeout or error → not accepted).
     */
    suspend fun publishWithAck(event: Event, timeoutMs: Long = 6000): List<RelayAck> =
        coroutineScope {
            val msg = JSONArray().put("EVENT").put(event.toJson()).toString()
            // The result follows the order of relays because awaitAll keeps the order of its
            // deferreds; coroutineScope means cancelling the caller cancels every pending relay.
            relays.map { url ->
                async(Dispatchers.IO) {
                    publishOne(url, event.id, msg, timeoutMs)
                }
            }.awaitAll()
        }

    /**
     * Every outcome becomes a RelayAck: a bad URL, socket failure, timeout or other exception maps
     * to accepted=false with a message, so only cancellation escapes to the caller.
     */
    private suspend fun publishOne(
        url: String,
        eventId: String,
        msg: String,
        timeoutMs: Long,
    ): RelayAck {
        val request = try {
            Request.Builder().url(normalizeRelayUrl(url)).build()
        } catch (e: Exception) {
            return RelayAck(url = url, accepted = false, message = "invalid URL")
        }
        return try {
            // withTimeoutOrNull yields null after timeoutMs, which becomes the timeout result;
            // with the default 6000, a relay that connects but never sends OK gives that result
            // after six seconds.
            withTimeoutOrNull(timeoutMs) {
                suspendCancellableCoroutine<RelayAck> { cont ->
                    val ws = client.newWebSocket(request, object : WebSocketListener() {
                        override fun onOpen(webSocket: WebSocket, response: Response) {
                            webSocket.send(msg)
                        }

                        override fun onMessage(webSocket: WebSocket, text: String) {
                            val arr = runCatching { JSONArray(text) }.getOrNull() ?: return
                            // Only the OK for this event's id resumes; other frames, such as
                            // NOTICE, are ignored while waiting.
                            if (arr.optString(0) != "OK" || arr.optString(1) != eventId) return
                            // The isActive check prevents a second resume, e.g. when onFailure
                            // fires after an OK already resumed, or after the timeout cancelled
                            // the continuation.
                            if (cont.isActive) {
                                // optBoolean gives false when the third element is missing or not
                                // a boolean, and optString gives an empty message when the fourth
                                // is missing.
                                cont.resume(RelayAck(url = url, accepted = arr.optBoolean(2), message = arr.optString(3)))
                            }
                            webSocket.close(1000, null)
                        }

                        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                            if (cont.isActive) {
                                cont.resume(RelayAck(url = url, accepted = false, message = t.message ?: "connection failed"))
                            }
                        }
                    })
                    // On timeout or caller cancellation the socket is closed so it does not
                    // linger.
                    cont.invokeOnCancellation { runCatching { ws.close(1000, null) } }
                }
            } ?: RelayAck(url = url, accepted = false, message = "no ack (timeout)")
        } catch (e: CancellationException) {
            // Rethrown so cancelling the caller propagates instead of turning into a failed ack.
            throw e
        } catch (e: Exception) {
            RelayAck(url = url, accepted = false, message = e.message ?: "failed")
        }
    }

    /**
     * Asks every relay for all events by the given author, so eventCount is how many of them the
     * relay returns before EOSE; results keep relay order. With no author (no account yet) the
     * filter asks for nothing, so only reachability and latency are measured.
     */
    suspend fun checkHealth(pubkey: String?, timeoutMs: Long = 7000): List<RelayStatus> =
        coroutineScope {
            val filter = if (pubkey != null) JSONObject().put("authors", JSONArray().put(pubkey))
                else JSONObject().put("limit", 0)
            relays.map { url ->
                async(Dispatchers.IO) {
                    checkOne(url, filter, timeoutMs)
                }
            }.awaitAll()
        }

    private suspend fun checkOne(url: String, filter: JSONObject, timeoutMs: Long): RelayStatus {
        // Taken before the request is built, so latency covers URL normalization plus the
        // handshake up to onOpen.
        val start = System.currentTimeMillis()
        val subId = "health-${subCounter.incrementAndGet()}"
        val request = try {
            Request.Builder().url(normalizeRelayUrl(url)).build()
        } catch (_: Exception) {
            return RelayStatus(url = url, reachable = false, latencyMs = null, error = "invalid URL")
        }
        return try {
            // A timeout reports reachable=false with null latency even if the socket had
            // connected.
            withTimeoutOrNull(timeoutMs) {
                suspendCancellableCoroutine<RelayStatus> { cont ->
                    var latency: Long? = null
                    var count = 0
                    val ws = client.newWebSocket(request, object : WebSocketListener() {
                        override fun onOpen(webSocket: WebSocket, response: Response) {
                            latency = System.currentTimeMillis() - start
                            webSocket.send(JSONArray().put("REQ").put(subId).put(filter).toString())
                        }

                        override fun onMessage(webSocket: WebSocket, text: String) {
                            val arr = runCatching { JSONArray(text) }.getOrNull() ?: return
                            // EVENT frames for this subscription increment count until EOSE
                            // arrives.
                            if (arr.optString(1) != subId) return
                            when (arr.optString(0)) {
                                "EVENT" -> count++
                                "EOSE" -> {
                                    // CLOSE ends the subscription on the relay before the socket
                                    // itself is closed.
                                    webSocket.send(JSONArray().put("CLOSE").put(subId).toString())
                                    if (cont.isActive) {
                                        cont.resume(
                                            RelayStatus(
                                                url = url,
                                                reachable = true,
                                                latencyMs = latency,
                                                eventCount = count,
                                                error = null,
                                            )
                                        )
                                    }
                                    webSocket.close(1000, null)
                                }
                            }
                        }

                        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                            if (cont.isActive) {
                                cont.resume(
                                    RelayStatus(
                                        url = url,
                                        reachable = false,
                                        latencyMs = latency,
                                        error = t.message ?: "connection failed",
                                    )
                                )
                            }
                        }
                    })
                    cont.invokeOnCancellation { runCatching { ws.close(1000, null) } }
                }
            } ?: RelayStatus(url = url, reachable = false, latencyMs = null, error = "timed out")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            RelayStatus(url = url, reachable = false, latencyMs = null, error = e.message ?: "check failed")
        }
    }

    /**
     * One-shot fetch across all relays; completes after EOSE from each (or timeout).
     */
    suspend fun fetchOnce(filter: JSONObject, timeoutMs: Long = 8000): List<Event> =
        coroutineScope {
            // Keyed by event id and shared by all per-relay fetches, so an event returned by
            // several relays is stored once, the last write winning.
            val seen = ConcurrentHashMap<String, Event>()
            val jobs = relays.map { url ->
                async(Dispatchers.IO) {
                    fetchOne(url, filter, timeoutMs, seen)
                }
            }
            // Each fetchOne ends on EOSE, failure or its own timeout, so the whole wait is bounded
            // by about timeoutMs.
            jobs.awaitAll()
            // Newest first by createdAt.
            seen.values.sortedByDescending { it.createdAt }
        }

    /**
     * Only fills into; a bad URL returns at once, and failures and timeouts are swallowed by
     * runCatching, so events received before them stay in the map.
     */
    private suspend fun fetchOne(
        url: String,
        filter: JSONObject,
        timeoutMs: Long,
        into: ConcurrentHashMap<String, Event>,
    ) {
        val request = runCatching { Request.Builder().url(normalizeRelayUrl(url)).build() }.getOrNull() ?: return
        val subId = "obd-${subCounter.incrementAndGet()}"
        val req = JSONArray().put("REQ").put(subId).put(filter).toString()
        runCatching {
            withTimeoutOrNull(timeoutMs) {
                suspendCancellableCoroutine<Unit> { cont ->
                    val ws = client.newWebSocket(request, object : WebSocketListener() {
                        override fun onOpen(webSocket: WebSocket, response: Response) {
                            webSocket.send(req)
                        }

                        override fun onMessage(webSocket: WebSocket, text: String) {
                            val arr = runCatching { JSONArray(text) }.getOrNull() ?: return
                            // Each socket carries only this one subscription, so frames are
                            // handled by type alone.
                            when (arr.optString(0)) {
                                "EVENT" -> {
                                    val event = runCatching { Event.fromJson(arr.getJSONObject(2)) }.getOrNull() ?: return
                                    // Stored as they arrive rather than at EOSE, so partial
                                    // results survive a timeout.
                                    into[event.id] = event
                                }
                                "EOSE" -> {
                                    if (cont.isActive) cont.resume(Unit)
                                    webSocket.close(1000, null)
                                }
                            }
                        }

                        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                            // A failed connection counts as finished and contributes no events.
                            if (cont.isActive) cont.resume(Unit)
                        }
                    })
                    cont.invokeOnCancellation { runCatching { ws.close(1000, null) } }
                }
            }
        }
    }

    /** Adds or converts the scheme so the URL uses wss:// or ws://. */
    private fun normalizeRelayUrl(raw: String): String {
        val trimmed = raw.trim()
        return when {
            trimmed.startsWith("wss://") || trimmed.startsWith("ws://") -> trimmed
            trimmed.startsWith("https://") -> "wss://" + trimmed.removePrefix("https://")
            trimmed.startsWith("http://") -> "ws://" + trimmed.removePrefix("http://")
            else -> "wss://$trimmed"
        }
    }

    companion object {
        /**
         * Used when the constructor gets no list.
         */
        val DEFAULT_RELAYS = listOf(
            "wss://nos.lol",
            "wss://relay.damus.io",
            "wss://relay.primal.net",
        )

        const val BACKUP_KIND = 30078
    }
}
