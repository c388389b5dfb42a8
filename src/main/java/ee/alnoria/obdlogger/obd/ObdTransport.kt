/*
 * Opens a serial link over classic Bluetooth to a bonded adapter and exchanges text commands with
 * it, taking each reply as everything before the '>' prompt. connect() first rejects unbonded or
 * LE-only devices, then tries each entry of paths() in turn and tears down after every failure; if
 * all fail, it picks its final message from how long the last attempt took. request() works only
 * after a successful connect(), because it reads the streams that openWith() stores, and a failed
 * write or read sets dead so later calls fail at once. close() may come from another thread, so
 * the volatile closed flag is checked between attempts, after the blocking connect, and on every
 * pass of the read loop. Every step is appended to a bounded transcript that other threads can
 * copy.
 */
package ee.alnoria.obdlogger.obd

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.bluetooth.BluetoothSocketException
import android.os.Build
import android.os.ParcelUuid
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

/**
 * The conversation with the adapter.
 *
 * Talks to the adapter directly over the classic serial link.
 */
class ObdTransport(private val device: BluetoothDevice) : ObdLink {

    companion object {
        /** The fixed ID for the classic serial port profile. */
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        /**
         * The adapter ends each reply with this character; request() returns when it reads it and
         * never includes it in the result.
         */
        private const val PROMPT = '>'

        /** How many transcript lines are kept; older ones are dropped first. */
        private const val MAX_TRANSCRIPT = 60

        /**
         * Time spent in a connect attempt at which we stop calling it "refused", because the
         * adapter never answered the connection.
         */
        private const val PAGE_TIMEOUT_HINT_MS = 4000L
    }

    /**
     * Non-null while an attempt is in progress or the link is open; alive requires it. Volatile so
     * that close() on another thread sees the socket a blocked connect() is waiting on.
     */
    @Volatile private var socket: BluetoothSocket? = null
    /**
     * Both streams are taken only after connect() succeeds; request() treats either one being null
     * as not connected.
     */
    private var input: InputStream? = null
    private var output: OutputStream? = null
    /**
     * Volatile because close() runs on a different thread from the one blocked in connect() or
     * request(); only close() sets it and nothing clears it, so this object cannot be reopened
     * afterwards.
     */
    @Volatile private var closed = false

    /** How long the last connect attempt stood before failing. Used to tell "off" from "refused". */
    private var lastAttemptMs = 0L

    /**
     * Set when a conversation hits a dead stream ("socket closed", "read failed"), so later
     * requests fail at once instead of writing into a link nobody reads.
     */
    @Volatile private var dead = false

    /** When the link was opened. A link that drops inside seconds was never really open. */
    private var openedAt = 0L

    /**
     * The exchanges with the adapter, most recent last.
     *
     * Read from another thread while the protocol thread is still writing into it, so every
     * access is under `synchronized(exchanges)` and `transcript` hands back a copy.
     *
     * This keeps what was said and what came back, so when a session fails there is something
     * to attach to a bug report.
     */
    private val exchanges = ArrayDeque<String>()

    /** The trace of the exchanges, oldest first. */
    override val transcript: List<String>
        get() = synchronized(exchanges) { exchanges.toList() }

    /**
     * Appends under the same lock that the transcript getter uses; with MAX_TRANSCRIPT at 60, the
     * 61st line evicts the oldest, so the deque never holds more than 60 entries.
     */
    private fun record(line: String) {
        synchronized(exchanges) {
            exchanges.addLast(line)
            // Only the most recent part is kept.
            while (exchanges.size > MAX_TRANSCRIPT) exchanges.removeFirst()
        }
    }

    /** Name of the paired adapter, for messages the person can act on. */
    val deviceName: String
        get() = runCatching { device.name }.getOrNull() ?: "adapter"

    /** The adapter's Bluetooth address. */
    val deviceAddress: String
        get() = device.address

    /**
     * Whether the adapter is bonded with this phone.
     *
     * An adapter that is visible but not bonded looks available and never answers a connection.
     */
    val isBonded: Boolean
        get() = device.bondState == BluetoothDevice.BOND_BONDED

    /**
     * ELM327 adapters speak the serial link. Anything that is low-energy only will never respond
     * to it, so the logger should say so plainly instead of reporting the plug as dead.
     */
    val speaksClassic: Boolean
        get() = device.type != BluetoothDevice.DEVICE_TYPE_LE

    /**
     * What the stack says about this device. Worth capturing because a wrong device type or no
     * published serial service are each a different fix, and "failed" tells us none of them.
     */
    private fun describeDevice(): String {
        val type = when (device.type) {
            BluetoothDevice.DEVICE_TYPE_CLASSIC -> "classic"
            BluetoothDevice.DEVICE_TYPE_DUAL -> "dual mode"
            BluetoothDevice.DEVICE_TYPE_LE -> "low energy only"
            else -> "unknown type"
        }
        val bond = when (device.bondState) {
            BluetoothDevice.BOND_BONDED -> "paired"
            BluetoothDevice.BOND_BONDING -> "pairing now"
            else -> "NOT PAIRED"
        }
        // Reading published services can be refused; a refusal is noted rather than thrown
        // from the connect path.
        val services = runCatching { device.uuids }.getOrNull()
        // Null when the uuid list could not be read or was null, which gives 'services unknown'
        // rather than a definite no.
        val spp = services?.any { it.uuid == SPP_UUID }
        val serial = when (spp) {
            true -> "offers serial port"
            // False arises only from a non-null list, which is why services is dereferenced here;
            // an empty list reads as '0 other service(s)'.
            false -> "does NOT offer serial port (${services!!.size} other service(s))"
            null -> "services unknown"
        }
        // For example 'classic, paired, offers serial port'.
        return "$type, $bond, $serial"
    }

    /** One way of opening the link, with a label for the transcript. */
    private class Path(val label: String, val open: () -> BluetoothSocket)

    /** The ways of opening the link, in the order they are tried. */
    private fun paths(): List<Path> = listOf(
        Path("service record") {
            /**
             * The secure socket, found through a service-record lookup, is tried first.
             */
            device.createRfcommSocketToServiceRecord(SPP_UUID)
        },
        Path("channel 1") {
            // Skips the service lookup and asks directly for RFCOMM channel 1.
            channel("createRfcommSocket", 1)
        },
        Path("insecure service record") {
            // The same lookup as the first path, but without requiring an authenticated, encrypted
            // link.
            device.createInsecureRfcommSocketToServiceRecord(SPP_UUID)
        },
        Path("insecure channel 1") {
            channel("createInsecureRfcommSocket", 1)
        },
    )

    /** Both per-channel constructors are hidden, which is why reflection is how they are reached. */
    private fun channel(factory: String, channel: Int): BluetoothSocket {
        // getMethod finds only public methods by name with a single int parameter; if none exists
        // it throws here, and connect() counts that as a failed path.
        val factoryMethod =
            device.javaClass.getMethod(factory, Int::class.javaPrimitiveType)
        // If the result is not a BluetoothSocket, the cast throws, which connect() also records as
        // a failed path.
        return factoryMethod.invoke(device, channel) as BluetoothSocket
    }

    private fun sleep(ms: Long) = runCatching { Thread.sleep(ms) }

    /**
     * Opens the link, trying several ways.
     *
     * Falls back from the standard constructor through the channel constructor and both insecure
     * variants, and records which one worked.
     */
    fun connect() {
        // Holds the failure from the most recently tried path and becomes the cause of the final
        // exception.
        var lastError: Throwable? = null
        record("--- connecting to $deviceName ($deviceAddress) ---")
        record("device: ${describeDevice()}")
        // These two describe hardware we will never be able to talk to, so say so at once.
        if (!isBonded) throw ObdIoException(
            "$deviceName is not paired any more. Pair it again in Android's Bluetooth " +
                "settings, then start the recorder.",
        )
        // isBonded is checked first, so an LE device that is also unbonded gets the pairing
        // message.
        if (!speaksClassic) throw ObdIoException(
            "$deviceName is a Bluetooth LE adapter. Telltale talks to adapters over the " +
                "classic serial link, which this one does not offer.",
        )
        // Each path builds a fresh socket from its factory; a close() from another thread stops
        // the loop before the next attempt.
        for (path in paths()) {
            if (closed) break
            // elapsed() turns this into the logged duration and also stores it in lastAttemptMs.
            val began = System.currentTimeMillis()
            try {
                openWith(path.open())
                record("link open (${path.label}) after ${elapsed(began)}")
                return
            } catch (t: Throwable) {
                lastError = t
                record("${path.label} failed after ${elapsed(began)}: ${describe(t)}")
                // Clears the socket and streams left by the failed attempt, so the next path
                // starts empty and alive stays false.
                closeQuietly()
            }
        }
        // The loop breaks on a stop instead of throwing, so this separates a user stop from a
        // genuine failure.
        if (closed) {
            record("connection abandoned: the recorder was stopped")
            throw ObdIoException("Stopped")
        }
        val cause = lastError
        // Only the last path's duration decides; for example, a final attempt of 4200ms reads as
        // 'not answering' and shows '4s', while 800ms reads as 'refused'.
        val slow = lastAttemptMs >= PAGE_TIMEOUT_HINT_MS
        throw ObdIoException(
            if (slow) {
                "$deviceName is not answering on Bluetooth at all (each attempt timed out " +
                    "after ${lastAttemptMs / 1000}s). It is paired, so the phone knows it; it is " +
                    "just not there. Check its light is on, turn the phone's Bluetooth off and " +
                    "on again, and make sure nothing else, another app or another phone, is " +
                    "connected to it."
            } else {
                "$deviceName is on the air but refused the connection. Forget it in " +
                    "Android's Bluetooth settings and pair it again, and check that no other app " +
                    "is holding it open."
            },
            cause,
        )
    }

    /**
     * Every call overwrites lastAttemptMs, which connect() reads later; connect() calls it exactly
     * once per attempt, on success or failure.
     */
    private fun elapsed(since: Long): String {
        lastAttemptMs = System.currentTimeMillis() - since
        return "${lastAttemptMs}ms"
    }

    /**
     * A failure, with whatever the stack will say about it.
     *
     * From API 34 failed connects carry an error code, which is recorded when it exists.
     */
    private fun describe(t: Throwable): String {
        // errorCode exists only on BluetoothSocketException, which arrived with API 34, so older
        // devices get an empty suffix.
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
            t is BluetoothSocketException
        ) " [code ${t.errorCode}]" else ""
        return "${t.message}$code"
    }

    @Throws(IOException::class)
    private fun openWith(s: BluetoothSocket) {
        // Checked before the blocking connect, so a close() that lands between paths does not
        // start another attempt.
        if (closed) throw ObdIoException("Stopped")
        // Stored before connect() so that close() on another thread can close this socket, which
        // aborts the pending connect.
        socket = s
        s.connect()
        // Check again: a close that arrived while connect() was blocking must not leave the
        // link open behind it.
        if (closed) {
            runCatching { s.close() }
            throw ObdIoException("Stopped")
        }
        input = s.inputStream
        output = s.outputStream
        // request() uses this to report how long after opening a link dropped on its first write.
        openedAt = System.currentTimeMillis()
        // Clears any dead mark left by an earlier link, so request() will try again.
        dead = false
    }

    /**
     * Sends one command and returns the raw response with the prompt stripped.
     *
     * @throws ObdIoException when the adapter does not answer in time.
     */
    @Throws(ObdIoException::class)
    override fun request(cmd: String, timeoutMs: Long): String {
        // The checks run in order: a dropped link first, then missing streams; none of them touch
        // the socket.
        if (dead) throw ObdIoException("The link has dropped")
        val out = output ?: throw ObdIoException("Not connected")
        val inp = input ?: throw ObdIoException("Not connected")

        // Drain anything left over from before. A stale response sitting in the buffer would
        // otherwise make every read from here on off by one.
        while (inp.available() > 0) inp.read()

        // An empty command still sends a lone carriage return, so the transcript labels it instead
        // of showing a bare '>'.
        record(if (cmd.isEmpty()) "> (wake byte)" else "> $cmd")
        try {
            // Commands go out as ASCII ending in a carriage return, which the adapter treats as
            // the end of the line.
            out.write((cmd + "\r").toByteArray(Charsets.US_ASCII))
            out.flush()
        } catch (e: IOException) {
            // A half-open socket is reported as broken at the first write rather than when it
            // was opened.
            dead = true
            // For example, a link opened at 1000 that fails at 3500 gives 2500ms here and '2.5s'
            // in the message; dividing by 1000.0 keeps the fraction.
            val age = System.currentTimeMillis() - openedAt
            record("< write failed: ${e.message}; link dropped ${age}ms after opening")
            throw ObdIoException(
                "The adapter accepted the connection and dropped it ${age / 1000.0}s later, " +
                    "before answering anything. That is the adapter losing power or radio the " +
                    "moment a link comes up: a loose plug, a weak regulator, or a failing dongle. " +
                    "Reseat it firmly, and if it keeps happening the adapter itself is the fault.",
                e,
            )
        }

        val sb = StringBuilder(64)
        // One deadline covers the whole reply, not each byte, so a slow trickle that never reaches
        // the prompt still times out.
        val deadline = System.currentTimeMillis() + timeoutMs

        while (System.currentTimeMillis() < deadline) {
            if (closed) throw ObdIoException("Stopped")
            // available() does not block, so the loop can notice closed or the deadline between
            // bytes; read() is called only when a byte is waiting.
            if (inp.available() > 0) {
                val c = try {
                    inp.read()
                } catch (e: IOException) {
                    dead = true
                    record("< read failed: ${e.message}")
                    throw ObdIoException("The link has dropped", e)
                }
                if (c < 0) {
                    // -1 is not "no data yet", it is the stream ending.
                    dead = true
                    record("< end of stream: the adapter closed the link")
                    throw ObdIoException("The adapter closed the link")
                }
                // Each byte is taken as one character. Spaces are dropped and CR/LF collapse to
                // one newline, with none added at the start. For example, '41 0C\r1A F8\r\r>'
                // yields '410C\n1AF8\n', keeping the trailing newline.
                when (val ch = c.toChar()) {
                    PROMPT -> {
                        val reply = sb.toString()
                        // The logged line shows newlines as ' | ' and marks an empty or blank
                        // reply as '(prompt only)'; the returned text is unchanged.
                        record(
                            "< " + reply.replace("\n", " | ").ifBlank { "(prompt only)" },
                        )
                        return reply
                    }
                    '\r', '\n' -> if (sb.isNotEmpty() && sb.last() != '\n') sb.append('\n')
                    ' ', '\t' -> Unit
                    else -> sb.append(ch)
                }
            } else {
                // A 2ms pause between empty polls keeps the loop from spinning.
                Thread.sleep(2)
            }
        }
        // Whatever arrived before the deadline is logged but not returned; the caller gets only
        // the timeout.
        val partial = if (sb.isNotEmpty()) ", partial: $sb" else ""
        record("< no reply in ${timeoutMs}ms$partial")
        throw ObdIoException("Timed out waiting for a reply to $cmd")
    }

    /**
     * True only between a successful openWith() and the next failure or close(); a failed write or
     * read makes it false through dead, even while the socket is still held.
     */
    override val alive: Boolean get() = !dead && !closed && socket != null

    /**
     * Sets closed before tearing down, so a loop in connect() or a poll in request() stops with
     * 'Stopped'.
     */
    fun close() {
        closed = true
        closeQuietly()
    }

    /**
     * Each close is wrapped separately so that one failure does not skip the others; nulling the
     * fields makes alive false.
     */
    private fun closeQuietly() {
        runCatching { input?.close() }
        runCatching { output?.close() }
        runCatching { socket?.close() }
        input = null
        output = null
        socket = null
    }
}
