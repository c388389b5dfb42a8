/*
 * Stand-in (host/test only) for an ELM327-compatible Bluetooth adapter (an STN chip)
 * plugged into a car's OBD-II port, for runs under Robolectric where neither exists.
 * It answers, on the streams of Robolectric's shadow RFCOMM socket, every command ElmSession
 * sends: the AT and ST commands, and OBD modes 01 (single and batched pids, the 0100/0120/0140
 * support bitmaps), 02, 03, 04, 07, 09 02 and 0A on CAN 11 bit 500 kbps (protocol 6). Replies are
 * formatted as the chip prints them, following its echo, linefeed, space and header settings, and
 * end with the '>' prompt. Nothing is canned: every value is computed from a simulated car whose
 * clock starts when the app first reaches the bus: engine off with the ignition on (about 12.6 V),
 * a start with the cranking dip (about 10 V), idle (about 14.2 V, 800 rpm), then a drive with
 * speed, rpm and coolant rising. Mode 04 clears the stored and pending codes and the freeze frame.
 * ObdAdapterStandIn.install pairs it with the app.
 */
package ee.alnoria.obdlogger.stubs

import android.bluetooth.BluetoothSocket
import java.io.IOException
import java.io.InterruptedIOException
import java.util.Locale
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothSocket

/**
 * A simulated car behind a simulated ELM327/STN adapter. [answer] turns one command line into the
 * adapter's full output; [start] serves it on a shadow socket from its own thread until [stop].
 */
class ElmCarSimulator(
    /** What mode 09 02 reports. */
    val vin: String = "WVWZZZAUZFW123456",
    stored: List<String> = listOf("P0420", "P0128"),
    pending: List<String> = listOf("P0171"),
    permanent: List<String> = listOf("P0420"),
    /** How long the engine stays off after the app first reaches the bus. */
    private val engineOffMs: Long = 5000,
    private val crankMs: Long = 900,
    /** How long the engine idles before the drive. */
    private val idleMs: Long = 4000,
    /** How long the car takes to answer an OBD request. */
    private val latencyMs: Long = 20,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /** False makes the car silent (the adapter still answers, and reads the battery). */
    @Volatile var ignitionOn: Boolean = true

    private val stored = stored.toMutableList()
    private val pending = pending.toMutableList()
    private val permanent = permanent.toList()
    private var frozenCode: String? = stored.firstOrNull()
    private var clearedAt: Long? = null

    /** The stored codes now, which mode 04 empties. */
    val storedCodes: List<String> get() = synchronized(this) { stored.toList() }

    // Chip state, as ATZ leaves it.
    private var echo = true
    private var linefeeds = false
    private var spaces = true
    private var headers = false
    private var protocol = "0"
    private var busOpen = false
    private var asleep = false
    private var last = ""
    private var epoch: Long? = null

    @Volatile private var running = false
    private var thread: Thread? = null

    /**
     * Serves the socket [openSocket] returns, and a fresh one from it each time the app closes
     * its end: Robolectric's shadow socket cannot be connected again once closed.
     */
    fun start(openSocket: () -> BluetoothSocket) {
        var socket = openSocket()
        running = true
        thread = Thread({
            try {
                while (running) {
                    serve(shadowOf(socket))
                    if (running) socket = openSocket()
                }
            } catch (_: InterruptedException) {
            }
        }, "elm-car-simulator").apply { isDaemon = true; start() }
    }

    /** Stops the serving thread. */
    fun stop() {
        running = false
        thread?.interrupt()
        thread?.join(2000)
    }

    // Reads command lines up to CR until the app closes its output stream.
    private fun serve(s: ShadowBluetoothSocket) {
        val line = StringBuilder()
        while (running) {
            val b = try {
                s.outputStreamSink.read()
            } catch (_: InterruptedIOException) {
                return
            } catch (_: IOException) {
                // The thread that last wrote has ended; a later one may write again.
                Thread.sleep(50); continue
            }
            if (b < 0) return
            when (val ch = b.toChar()) {
                '\r' -> {
                    val out = answer(line.toString())
                    line.clear()
                    // A reader that is gone loses the reply, as it would over the air.
                    runCatching {
                        s.inputStreamFeeder.write(out.toByteArray(Charsets.US_ASCII))
                        s.inputStreamFeeder.flush()
                    }
                }
                '\n' -> Unit
                else -> line.append(ch)
            }
        }
    }

    /** The adapter's whole output for one received [line]: echo, reply lines and prompt. */
    @Synchronized
    fun answer(line: String): String {
        // A sleeping STN wakes on the first character it receives and says nothing.
        if (asleep) { asleep = false; return "" }
        val typed = if (echo) line + "\r" else ""
        var cmd = line.replace(" ", "").uppercase(Locale.US)
        // A bare return repeats the last command.
        if (cmd.isEmpty()) cmd = last.ifEmpty { return typed + ">" }
        last = cmd
        val lines = when {
            cmd.startsWith("AT") -> at(cmd.substring(2))
            cmd.startsWith("ST") -> st(cmd.substring(2))
            // An odd last digit is the optional count of expected replies.
            cmd.length >= 2 && cmd.all { it in HEX } -> obd(cmd.take(cmd.length / 2 * 2))
            else -> listOf("?")
        }
        val eol = if (linefeeds) "\r\n" else "\r"
        return typed + lines.joinToString("") { it + eol } + eol + ">"
    }

    private fun at(c: String): List<String> {
        return when {
            c == "Z" || c == "WS" -> {
                reset()
                Thread.sleep(if (c == "Z") 250 else 50)
                listOf("", BANNER)
            }
            c == "D" -> { reset(); listOf("OK") }
            c == "I" -> listOf(BANNER)
            c == "@1" -> listOf("SCANTOOL.NET LLC")
            c == "RV" -> listOf(String.format(Locale.US, "%.1fV", car(elapsed()).volts))
            c == "DPN" ->
                listOf(if (auto()) "A" + (if (busOpen) CAR_PROTOCOL else "0") else protocol)
            c == "DP" -> listOf((if (auto()) "AUTO, " else "") + "ISO 15765-4 (CAN 11/500)")
            c.length == 2 && c[0] in "ELSH" && c[1] in "01" -> {
                val on = c[1] == '1'
                when (c[0]) {
                    'E' -> echo = on
                    'L' -> linefeeds = on
                    'S' -> spaces = on
                    else -> headers = on
                }
                listOf("OK")
            }
            (c.startsWith("SP") || c.startsWith("TP")) && c.length in 3..4 &&
                c.drop(2).all { it in HEX } -> {
                protocol = c.drop(2); busOpen = false; listOf("OK")
            }
            c == "PC" -> { busOpen = false; listOf("OK") }
            // Timing, memory, CAN formatting and header settings have no effect here.
            c in setOf("AT0", "AT1", "AT2", "AL", "NL", "M0", "M1", "AR") ||
                c in setOf("CAF0", "CAF1", "CFC0", "CFC1") ||
                (c.startsWith("ST") && c.length == 4) ||
                (c.startsWith("SH") && c.length - 2 in setOf(3, 6, 8)) -> listOf("OK")
            else -> listOf("?")
        }
    }

    private fun st(c: String): List<String> = when {
        c == "I" -> listOf("STN1110 v4.2.0")
        c == "DI" -> listOf("OBDLink LX r1.1")
        c.startsWith("SLEEP") -> { asleep = true; last = ""; listOf("OK") }
        else -> listOf("?")
    }

    private fun reset() {
        echo = true; linefeeds = false; spaces = true; headers = false
        busOpen = false; asleep = false
    }

    private fun auto() = protocol.startsWith("0") || protocol.startsWith("A")

    private fun obd(cmd: String): List<String> {
        val bytes = cmd.chunked(2).map { it.toInt(16) }
        if (!busOpen && !auto() && protocol != CAR_PROTOCOL) {
            return listOf(if (protocol[0] in "6789ABC") "CAN ERROR" else "BUS INIT: ...ERROR")
        }
        val head = mutableListOf<String>()
        if (!busOpen && auto()) { Thread.sleep(600); head += "SEARCHING..." }
        if (!ignitionOn) return head + (if (busOpen) "NO DATA" else "UNABLE TO CONNECT")
        busOpen = true
        if (epoch == null) epoch = clock()
        Thread.sleep(latencyMs)
        val payload = ecu(bytes) ?: return head + "NO DATA"
        return head + frames(payload)
    }

    // The engine control module's reply bytes, or null when it stays silent.
    private fun ecu(b: List<Int>): List<Int>? {
        val e = elapsed()
        return when (b[0]) {
            0x01 -> b.drop(1).takeIf { it.size in 1..6 }
                ?.flatMap { p -> current(p, e)?.let { listOf(p) + it }.orEmpty() }
                ?.takeIf { it.isNotEmpty() }?.let { listOf(0x41) + it }
            0x02 -> {
                val p = b.getOrNull(1) ?: return null
                if ((b.getOrNull(2) ?: 0) != 0) return null
                val data = when {
                    p == 0x02 -> frozenCode?.let(::codeBytes) ?: listOf(0, 0)
                    frozenCode == null || p in setOf(0x00, 0x01, 0x20, 0x40, 0x41) -> null
                    // The frame holds the car as it was a minute into an earlier drive.
                    else -> current(p, engineOffMs + crankMs + idleMs + 60_000)
                } ?: return null
                listOf(0x42, p, 0) + data
            }
            0x03 -> listOf(0x43, stored.size) + stored.flatMap(::codeBytes)
            0x07 -> listOf(0x47, pending.size) + pending.flatMap(::codeBytes)
            0x0A -> listOf(0x4A, permanent.size) + permanent.flatMap(::codeBytes)
            0x04 -> {
                stored.clear(); pending.clear(); frozenCode = null; clearedAt = e
                listOf(0x44)
            }
            0x09 -> if (b.getOrNull(1) != 0x02) null
                else listOf(0x49, 0x02, 0x01) + vin.map { it.code }
            else -> null
        }
    }

    // Headers off: the data bytes, or for more than seven an ISO-TP length line and numbered
    // frames whose last one keeps its padding. Headers on: each CAN frame with its id and PCI.
    private fun frames(payload: List<Int>): List<String> {
        val sep = if (spaces) " " else ""
        fun hex(bs: List<Int>) = bs.joinToString(sep) { "%02X".format(it) }
        fun pad(bs: List<Int>, n: Int) = bs + List(n - bs.size) { 0 }
        val id = "7E8$sep"
        if (payload.size <= 7) {
            return listOf(if (headers) id + hex(pad(listOf(payload.size) + payload, 8))
                else hex(payload))
        }
        val rest = payload.drop(6).chunked(7).map { pad(it, 7) }
        return if (headers) {
            val first =
                listOf(0x10 or (payload.size shr 8), payload.size and 0xFF) + payload.take(6)
            listOf(id + hex(first)) +
                rest.mapIndexed { i, f -> id + hex(listOf(0x20 or ((i + 1) and 0xF)) + f) }
        } else {
            listOf("%03X".format(payload.size), "0:$sep" + hex(payload.take(6))) +
                rest.mapIndexed { i, f -> "%X:".format((i + 1) and 0xF) + sep + hex(f) }
        }
    }

    // "P0420" -> 04 20: the letter in the top two bits, then the four digits as nibbles.
    private fun codeBytes(code: String): List<Int> {
        val a = ("PCBU".indexOf(code[0]) shl 6) or (code[1].digitToInt() shl 4) or
            code[2].digitToInt(16)
        return listOf(a, code.substring(3).toInt(16))
    }

    private fun elapsed(): Long = epoch?.let { clock() - it } ?: 0L

    /** The data bytes of mode 01 [pid] at [e] ms on the car's clock, or null when unsupported. */
    private fun current(pid: Int, e: Long): List<Int>? {
        val c = car(e)
        fun one(v: Double) = listOf(v.roundToInt().coerceIn(0, 255))
        fun two(v: Double) =
            v.roundToInt().coerceIn(0, 0xFFFF).let { listOf(it shr 8, it and 0xFF) }
        return when (pid) {
            0x00, 0x20, 0x40 -> bitmap(pid)
            0x01, 0x41 -> monitors(pid == 0x01, e)
            0x04 -> one(c.load * 2.55)
            0x05 -> one(c.coolant + 40)
            0x06 -> one((c.stft + 100) * 1.28)
            0x07 -> one((LTFT + 100) * 1.28)
            0x0B -> one(c.map)
            0x0C -> two(c.rpm * 4)
            0x0D -> one(c.speed)
            0x0E -> one((c.timing + 64) * 2)
            0x0F -> one(AMBIENT + (if (c.rpm > 0) 8 else 2) + 40)
            0x10 -> two(c.maf * 100)
            0x11 -> one(c.throttle * 2.55)
            0x1F -> two(c.runtime)
            0x2F -> one((62 - e / 100_000.0) * 2.55)
            0x33 -> one(BARO)
            0x42 -> two((c.volts - 0.15) * 1000)
            0x46 -> one(AMBIENT + 40)
            0x5C -> one(c.oil + 40)
            0x5E -> two(c.maf * 3600 / (14.7 * 745) * 20)
            else -> null
        }
    }

    // Bit 31 is pid base+1; the last bit says the next bitmap exists.
    private fun bitmap(base: Int): List<Int> {
        var bits = 0L
        for (n in 1..32) {
            val p = base + n
            if (p in SUPPORTED || (n == 32 && SUPPORTED.any { it > p })) {
                bits = bits or (1L shl (32 - n))
            }
        }
        return (3 downTo 0).map { (bits shr (it * 8) and 0xFF).toInt() }
    }

    // Pid 01 since the codes were cleared (never, at first), pid 41 this drive cycle: the
    // catalyst, evaporative, oxygen sensor, heater and EGR monitors finish after 90 s of driving.
    private fun monitors(sinceClear: Boolean, e: Long): List<Int> {
        val driveAt = engineOffMs + crankMs + idleMs
        val from = if (sinceClear) clearedAt else 0L
        val done = from == null || e - max(from, driveAt) >= 90_000
        val running = e >= engineOffMs + crankMs + 10_000
        val a = if (sinceClear) (if (stored.isEmpty()) 0 else 0x80) or stored.size else 0
        val b = if (sinceClear || running) 0x07 else 0x37
        return listOf(a, b, 0xE5, if (done) 0 else 0xE5)
    }

    private class Car(
        val volts: Double, val rpm: Double = 0.0, val speed: Double = 0.0, val load: Double = 0.0,
        val throttle: Double = 14.9, val coolant: Double = AMBIENT, val oil: Double = AMBIENT,
        val map: Double = BARO, val maf: Double = 0.0, val timing: Double = 0.0,
        val stft: Double = 0.0, val runtime: Double = 0.0,
    )

    // The car at e ms after the app first reached the bus.
    private fun car(e: Long): Car {
        val s = e / 1000.0
        val run = (e - engineOffMs - crankMs) / 1000.0
        val drive = run - idleMs / 1000.0
        return when {
            !ignitionOn || e < engineOffMs -> Car(volts = 12.6 + 0.02 * sin(s))
            run < 0 -> Car(
                volts = 10.0 + 0.3 * sin(s * 31), rpm = 220 + 40 * sin(s * 40),
                map = 92.0, maf = 1.5,
            )
            else -> {
                val speed = if (drive <= 0) 0.0
                    else (95 * (1 - exp(-drive / 20)) + 5 * sin(drive / 4)).coerceAtLeast(0.0)
                val gear = (1 + speed / 25).toInt().coerceAtMost(5)
                // A fast idle just after the start; on the move rpm follows speed in each gear.
                val rpm = if (speed < 3) 800 + 15 * sin(s * 3) + 350 * exp(-run / 2)
                    else max(900.0, speed * 110 / gear)
                val load = if (drive <= 0) 21 + 1.5 * sin(s * 2)
                    else 30 + 30 * exp(-drive / 15) + 5 * sin(drive)
                val map = if (drive <= 0) 33 + sin(s * 2) else 25 + load * 0.95
                Car(
                    volts = 14.2 - 1.8 * exp(-run / 0.8) + 0.03 * sin(s * 5),
                    rpm = rpm, speed = speed, load = load,
                    throttle = 14.9 + if (drive > 0) load * 0.35 else 0.5,
                    coolant = AMBIENT + 75 * (1 - exp(-run / 90)),
                    oil = AMBIENT + 80 * (1 - exp(-run / 200)),
                    map = map, maf = rpm * map / 11000,
                    timing = if (drive <= 0) 8 + 2 * sin(s * 2.5) else 18 + 8 * sin(drive / 5),
                    stft = 1.6 * sin(s * 1.7), runtime = run + crankMs / 1000.0,
                )
            }
        }
    }

    private companion object {
        const val BANNER = "ELM327 v1.4b"
        const val CAR_PROTOCOL = "6"
        const val HEX = "0123456789ABCDEF"
        const val AMBIENT = 15.0
        const val BARO = 101.0
        const val LTFT = 3.1

        /** The mode 01 pids this car answers, besides the bitmaps. */
        val SUPPORTED = setOf(
            0x01, 0x04, 0x05, 0x06, 0x07, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x11, 0x1F,
            0x2F, 0x33, 0x41, 0x42, 0x46, 0x5C, 0x5E,
        )
    }
}
