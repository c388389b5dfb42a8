/*
 * Drives an ELM327-style adapter over an ObdLink. It resets the chip and sets its output format,
 * finds and wakes the car's bus, reads live values, and reads trouble codes, monitor status and
 * freeze frames. Every request passes through at, raw and flatten, which upper-case the reply,
 * strip the chip's search notice and turn error tokens into null while counting failures in
 * errorCount. handshake must run first; it sets the formatting the parsers rely on, then calls
 * wakeVehicle, which fills the shared SessionInfo that supports, readGroup and the diagnostics
 * methods read. batchingEnabled and sleepSupport start off and are switched by probing, by failed
 * batches and by sleep refusals.
 */
package ee.alnoria.obdlogger.obd

import java.util.Locale

/**
 * An ELM327 conversation over any [ObdLink].
 */
class ElmSession(
    private val transport: ObdLink,
    /** For slow, user-facing waits — protocol search among them. */
    private val onProgress: (String) -> Unit = {},
) {

    /** Which adapter is really here — knowable even when the car is asleep. */
    var sleepSupport: SleepSupport = SleepSupport.NONE
        private set

    /** Set when [wakeVehicle] gives up, so the UI can say *what* is wrong. */
    var vehicleSilentReason: String = ""
        private set

    // Replaced whole by copy at each step rather than changed in place, so a reader holding an
    // earlier SessionInfo keeps a consistent snapshot.
    var info: SessionInfo = SessionInfo()
        private set

    /** Count of failed requests. */
    var errorCount: Int = 0
        private set

    /**
     * Whether multi-PID (mode 01) requests are accepted on this link. Verified at [wakeVehicle]
     * with a test batch, and turned off by the first batch that fails.
     */
    var batchingEnabled: Boolean = false
        private set

    /**
     * Chip setup, then a first attempt at talking to the car through [wakeVehicle].
     */
    fun handshake(preferredProtocol: String? = null): SessionInfo {
        // The reset's reply becomes the version string. If every reset command fails, the
        // exception leaves handshake and no formatting command is sent.
        val ver = openingReset()
        // Echo, linefeeds, spaces and headers off.
        at("ATE0")
        at("ATL0")
        at("ATS0")
        at("ATH0")

        // Chip detection runs before the car is contacted, so sleepSupport is known even when
        // wakeVehicle later fails.
        sleepSupport = probeSleepSupport(ver)
        // info is replaced with a fresh SessionInfo holding only version and sleep support, so
        // earlier vehicle fields go back to their defaults before wakeVehicle extends it with
        // copy.
        info = SessionInfo(
            banner = ver.replace("\n", " ").trim(),
            sleepSupport = sleepSupport,
        )
        // Stored before wakeVehicle because openBus reads it, and it stays set for later
        // wakeVehicle calls.
        this.preferredProtocol = preferredProtocol
        wakeVehicle()
        return info
    }

    /** Protocol number to try before falling back to auto-detect. */
    private var preferredProtocol: String? = null

    /**
     * Talk to the car: find its protocol, supported pids, VIN and stored codes. Does nothing
     * if the car is already awake. Returns whether the car answered.
     */
    fun wakeVehicle(): Boolean {
        // Once a call has succeeded, info.vehicleAwake is true and later calls skip all bus
        // traffic; a failed call leaves info untouched, so the caller can simply call again.
        if (info.vehicleAwake) return true
        // A null probe means the car never answered 0100; openBus has already set
        // vehicleSilentReason, and nothing in info changes.
        val probe = openBus() ?: return false

        // The protocol number is the last character of the ATDPN reply.
        val dpn = runCatching { at("ATDPN") }.getOrDefault("").trim()
        // Example: a reply of A6 gives 6, a CAN protocol. An empty or failed reply gives an empty
        // protocol, which PROTOCOL_NAMES maps to unknown.
        val proto = dpn.lastOrNull()?.uppercaseChar()?.toString() ?: ""
        val isCan = proto in listOf("6", "7", "8", "9", "A")

        // The 0100 probe already covers pids 1 to 32. Pid 32 set means the car answers the 0120
        // bitmap for pids 33 to 64, and pid 64 in turn opens 0140 for pids 65 to 96.
        val supported = mutableSetOf<Int>()
        parseBitmap(probe, 0, supported)
        if (32 in supported) parseBitmap(raw("0120", 3000), 32, supported)
        if (64 in supported) parseBitmap(raw("0140", 3000), 64, supported)

        val (vin, vinRaw) = readVin()
        val (dtcs, dtcRaw) = readDtcCodes(DtcKind.STORED, isCan)

        info = info.copy(
            protocolNumber = proto,
            protocolName = PROTOCOL_NAMES[proto] ?: "unknown",
            isCan = isCan,
            vin = vin,
            vinRaw = vinRaw,
            dtcCodes = dtcs,
            dtcRaw = dtcRaw,
            supportedPids = supported,
            vehicleAwake = true,
        )
        // Batching is probed only on CAN buses; elsewhere batchingEnabled keeps its current value,
        // and the copy below makes info mirror it either way.
        if (isCan) probeBatching(supported)
        info = info.copy(batchingEnabled = batchingEnabled)
        return true
    }

    /**
     * Settle on a bus, returning the car's reply to `0100`, or null if the car never answered.
     *
     * The probe is `0100` on purpose: `ATRV` is answered by the adapter's own chip, so it says
     * nothing about the car.
     */
    private fun openBus(): String? {
        // Fast path: try the preferred protocol first.
        val known = preferredProtocol?.takeIf { it.isNotBlank() }
        // A preferred protocol gets one 0100 with a four-second timeout. Any failure or a reply
        // without 4100 falls through to auto-detect without counting an error.
        if (known != null) {
            at("ATSP$known")
            val r = runCatching { raw("0100", KNOWN_PROTOCOL_MS) }.getOrDefault("")
            if (r.contains("4100")) return r
        }

        // ATSP0 hands protocol selection to the chip, so the following 0100 may spend tens of
        // seconds searching before it replies.
        at("ATSP0")  // auto detect
        onProgress("Finding the car's protocol, this can take half a minute")
        var last = ""
        // Two tries, 32 s then 20 s. A transport exception counts as an empty reply, which
        // vehicleSilentMessage reports as a search that never finished. Only the last reply is
        // kept for that message.
        for (timeout in listOf(SEARCH_MS, SECOND_SEARCH_MS)) {
            last = try {
                raw("0100", timeout)
            } catch (_: ObdIoException) {
                ""
            }
            if (last.contains("4100")) {
                return last
            }
        }
        vehicleSilentReason = vehicleSilentMessage(last)
        return null
    }

    /** Turn the chip's raw answer into something a person can act on. */
    private fun vehicleSilentMessage(last: String): String {
        // Spaces and newlines are removed first, so a spaced message such as UNABLE TO CONNECT
        // still matches. The checks run in order, so a reply naming both BUSINIT and NODATA is
        // reported as a bus failure.
        val flat = last.replace("\n", "").replace(" ", "")
        val cause = when {
            flat.contains("UNABLETOCONNECT") -> "The adapter tried every protocol and the car never answered."
            flat.contains("BUSINIT") || flat.contains("BUSERROR") ->
                "The adapter could not bring the car's bus up."
            flat.contains("NODATA") -> "The car's bus is up but no module answered."
            flat.isBlank() -> "The adapter is still searching for the car's protocol and never finished."
            else -> "The car answered with $flat, which is not a reply to a status request."
        }
        // Every cause ends with the same advice to switch the ignition on.
        return "$cause The adapter itself is working, so this is the ignition: " +
            "switch it on, or start the engine."
    }

    /** Ask the adapter what chip it is, to know whether it can sleep. */
    private fun probeSleepSupport(ver: String): SleepSupport {
        // An STN chip names itself in its STI reply.
        val sti = runCatching { at("STI", 2000) }.getOrDefault("").uppercase()
        // A failed or timed-out STI leaves an empty string and so SleepSupport.NONE; only the
        // substrings STN or OBDLINK select STN.
        return if ("STN" in sti || "OBDLINK" in sti) SleepSupport.STN else SleepSupport.NONE
    }

    /**
     * Put an STN adapter's chip to sleep with `STSLEEP`. An adapter that rejects it with `?` is
     * marked as not supporting sleep. Returns whether the command was accepted.
     */
    fun enterLowPower(): Boolean = when (sleepSupport) {
        SleepSupport.STN -> {
            // The request goes straight to the transport rather than through at, so a failure here
            // neither throws nor counts in errorCount. Only a ? in the reply counts as refusal;
            // any other reply, or none at all, counts as accepted.
            val flat = runCatching { transport.request("STSLEEP", 2500) }.getOrNull()
                ?.replace("\n", "")?.uppercase() ?: ""
            if ("?" in flat) {
                // The downgrade lasts for the rest of the session, so later calls return false
                // without sending STSLEEP.
                sleepSupport = SleepSupport.NONE
                false
            } else {
                true
            }
        }
        SleepSupport.NONE -> false
    }

    /**
     * Bring a sleeping chip back: send a bare return, then `ATI`, up to [WAKE_ATTEMPTS] times.
     * Returns whether the chip answered.
     */
    fun wakeUp(): Boolean {
        // Each attempt sends an empty line first, with its result ignored, then ATI. A reply to
        // ATI with no ? in it ends the loop at once. Only after all three attempts fail does
        // errorCount rise, and only by one.
        repeat(WAKE_ATTEMPTS) {
            runCatching { transport.request("", 700) }
            val r = runCatching { transport.request("ATI", 3000) }.getOrNull()
            if (r != null && "?" !in r) {
                return true
            }
        }
        errorCount++
        return false
    }

    /** Is this PID worth asking at all? */
    fun supports(signal: Signal): Boolean {
        // A signal with no pid is read from the adapter itself, so it is always supported. Before
        // wakeVehicle has filled supportedPids, every pid is tried.
        val pid = signal.pid ?: return true
        if (info.supportedPids.isEmpty()) return true // not yet probed
        return pid in info.supportedPids
    }

    /**
     * Read a whole group, batching mode-01 pids [MAX_BATCH] at a time when the link allows it
     * and reading one by one otherwise. A batch that fails is read one at a time, and batching
     * is turned off.
     */
    fun readGroup(signals: List<Signal>): Map<String, Double?> {
        val out = mutableMapOf<String, Double?>()

        // AT requests (battery voltage) cannot be batched with PIDs.
        signals.filter { it.pid == null }.forEach { out[it.key] = read(it) }

        val pidSignals = signals.filter { it.pid != null }
        // Batching needs both the flag and at least two pid signals; otherwise each pid costs one
        // request.
        if (!batchingEnabled || pidSignals.size <= 1) {
            pidSignals.forEach { out[it.key] = read(it) }
            return out
        }

        // Example: eight pid signals give chunks of six and two, and seven give six and one. A
        // lone leftover is read singly because readBatch treats fewer than two values as failure.
        for (chunk in pidSignals.chunked(MAX_BATCH)) {
            if (chunk.size == 1) {
                out[chunk[0].key] = read(chunk[0])
                continue
            }
            val result = readBatch(chunk)
            // A null batch turns batching off for the session and re-reads the same chunk singly,
            // so this call still returns values. Later chunks in this same call still go through
            // readBatch; the flag takes effect from the next readGroup.
            if (result == null) {
                batchingEnabled = false
                info = info.copy(batchingEnabled = false)
                chunk.forEach { out[it.key] = read(it) }
            } else {
                // A pid missing from a partial batch result is stored as null rather than read
                // again.
                chunk.forEach { out[it.key] = result[it.key] }
            }
        }
        return out
    }

    /** Read one signal, or null if the pid errors/NODATA or frames are misaligned. */
    fun read(signal: Signal): Double? {
        // A signal without a pid stands for the adapter's own ATRV reading.
        if (signal.pid == null) return readAdapterVoltage()
        val flat = flatten(signal.request, POLL_TIMEOUT_MS) ?: return null
        return decodeSingle(flat, signal)
    }

    // Reads the adapter's supply voltage, not a value from the car; for example, a reply of 12.6V
    // becomes 12.6. A failed request counts in errorCount, but a reply with no number in it just
    // returns null.
    fun readAdapterVoltage(): Double? {
        val r = try {
            transport.request("ATRV", POLL_TIMEOUT_MS)
        } catch (_: ObdIoException) {
            errorCount++; return null
        }
        val s = r.replace("\n", "").uppercase().removeSuffix("V")
        return s.filter { it.isDigit() || it == '.' }.toDoubleOrNull()
    }

    /**
     * Issue one mode-01 command naming every pid, and split the answer apart again.
     *
     * The response is matched back to pids by the pid byte in each chunk rather than by
     * position; an unknown pid byte or a short chunk stops the parse, keeping the pids
     * read so far. Fewer than two values counts as a failed batch.
     */
    fun readBatch(signals: List<Signal>): Map<String, Double?>? {
        // Empty input returns an empty map without a request. A signal without a pid cannot be
        // batched, so the whole batch is refused.
        if (signals.isEmpty()) return emptyMap()
        val pids = signals.mapNotNull { it.pid }
        if (pids.size != signals.size) return null
        // Example: pids 0x0C and 0x0D give the command 010C0D.
        val cmd = "01" + pids.joinToString("") { "%02X".format(it) }
        val resp = try {
            raw(cmd, BATCH_TIMEOUT_MS)
        } catch (_: ObdIoException) {
            errorCount++; return null
        }
        // Error tokens return null without touching errorCount; only transport exceptions are
        // counted here.
        if (isError(resp.replace("\n", ""))) return null

        val flat = joinMultiFrame(resp)
        // Parsing starts after the first 41 in the joined reply. Example: 410C1AF80D32 reads pid
        // 0C with two bytes, 1A and F8, then pid 0D with one byte, 32, giving two values.
        val echo = flat.indexOf("41")
        if (echo < 0) return null
        var pos = echo + 2
        val byPid = signals.associateBy { it.pid!! }
        val out = mutableMapOf<String, Double?>()
        while (pos + 1 < flat.length) {
            val pid = flat.substring(pos, pos + 2).toIntOrNull(16) ?: break
            // A pid byte that was not asked for ends the parse, since its data length is unknown
            // and the rest cannot be aligned.
            val signal = byPid[pid] ?: break
            pos += 2
            val bytes = signal.bytes * 2
            if (pos + bytes > flat.length) break
            val data = IntArray(signal.bytes) { flat.substring(pos + it * 2, pos + it * 2 + 2).toIntOrNull(16) ?: -1 }
            pos += bytes
            // A non-hex byte, or a decode that throws, leaves a null value that still counts
            // towards the two values needed.
            out[signal.key] = if (data.any { it < 0 }) null
                else runCatching { signal.decode(data) }.getOrNull()
        }
        // Parsing stopping early is expected, but parsing nothing is a broken frame.
        return if (out.size < 2) null else out
    }

    // Asks for the first three signals in Signals.ALL whose pids the car listed as supported. With
    // fewer than two such signals, batching stays as it was.
    private fun probeBatching(supported: Set<Int>) {
        // Up to three supported pids, asked once as a batch.
        val probe = Signals.ALL
            .filter { (it.pid ?: return@filter false) in supported }
            .take(3)
        if (probe.size < 2) return
        batchingEnabled = readBatch(probe) != null
    }

    // ---------- diagnostics ----------
    // Nothing here writes to the car except mode `04` (clear DTCs).

    /** Read stored, pending and permanent codes, monitor status and, if there are codes, the freeze frame. */
    fun readDiagnostics(): Diagnostics {
        // Collects each mode's raw reply under the key mode plus the DtcKind's mode, and an ok
        // marker under pid0101.
        val raw = mutableMapOf<String, String>()
        val stored = readDiagnosticsCodes(raw, DtcKind.STORED)
        val pending = readDiagnosticsCodes(raw, DtcKind.PENDING)
        val permanent = readDiagnosticsCodes(raw, DtcKind.PERMANENT)
        // The pid0101 marker is written only when the readiness bytes decoded.
        val readiness = readMonitorStatus(1)?.also { raw["pid0101"] = "ok" }
        // Pid 0x41 is asked only when the bitmaps from wakeVehicle listed it; pid 01 is always
        // asked.
        val cycle = if (info.supportedPids.contains(0x41))
            readMonitorStatus(0x41) else null
        // The freeze frame is read only when stored or pending codes were found.
        val freeze = if (stored.isNotEmpty() || pending.isNotEmpty()) readFreezeFrame() else null
        return Diagnostics(System.currentTimeMillis(), stored, pending, permanent,
            readiness, cycle, freeze, raw)
    }

    private fun readDiagnosticsCodes(raw: MutableMap<String, String>, kind: DtcKind): List<Dtc> {
        // Uses info.isCan from the last successful wakeVehicle to decide whether a count byte
        // comes before the codes.
        val (codes, reply) = readDtcCodes(kind, info.isCan)
        raw["mode" + kind.mode] = reply
        return codes.map { code ->
            val (text, system) = DtcLibrary.describe(code)
            Dtc(code, kind, text, system, DtcLibrary.isGeneric(code))
        }
    }

    /**
     * Mode `04` — clear stored diagnostic data. Returns whether the car accepted it.
     */
    fun clearDtcs(): Boolean {
        // A transport failure counts in errorCount and reports false.
        val r = try {
            raw("04", CLEAR_TIMEOUT_MS)
        } catch (_: ObdIoException) {
            errorCount++; return false
        }
        val flat = r.replace("\n", "")
        // Success needs a reply free of error tokens that contains 44, the positive reply byte for
        // mode 04.
        return !isError(flat) && flat.contains("44")
    }

    /**
     * Decode mode `01 01` (since codes were cleared) or `01 41` (this drive cycle).
     */
    fun readMonitorStatus(pid: Int): Readiness? {
        // Example: pid 0x41 sends 0141 and looks for 4141 followed by four data bytes. A missing
        // echo, fewer than eight hex digits or a non-hex byte each give null. The boolean tells
        // Readiness.decode whether these are pid 01 bytes.
        val cmd = "01%02X".format(pid)
        val flat = flatten(cmd, POLL_TIMEOUT_MS) ?: return null
        val echo = "41%02X".format(pid)
        val at = flat.indexOf(echo)
        if (at < 0) return null
        val hex = flat.substring(at + echo.length)
        if (hex.length < 8) return null
        val b = IntArray(4) { hex.substring(it * 2, it * 2 + 2).toIntOrNull(16) ?: return null }
        return Readiness.decode(b, pid == 0x01)
    }

    /**
     * Freeze-frame (mode 02). The trigger code comes from `020200`; each snapshot value
     * from `02xx00`.
     */
    fun readFreezeFrame(): FreezeFrame? {
        val replies = StringBuilder()
        // The 020200 reply is kept in replies whatever it holds. code stays null if 420200 is
        // absent, the two bytes are short or not hex, or both bytes are zero, meaning there is no
        // trigger code.
        val code = flatten("020200", POLL_TIMEOUT_MS)?.let { s ->
            replies.append(s).append(' ')
            val at = s.indexOf("420200")
            if (at < 0 || s.length < at + 10) return@let null
            val a = s.substring(at + 6, at + 8).toIntOrNull(16)
            val b = s.substring(at + 8, at + 10).toIntOrNull(16)
            if (a == null || b == null || (a == 0 && b == 0)) null else dtcFromBytes(a, b)
        }
        val values = buildList {
            // Each freeze-frame signal is asked as 02, its pid and frame 00; any failure skips
            // just that value.
            FREEZE_FRAME_SIGNALS.forEach { sig ->
                val pid = sig.pid ?: return@forEach
                val cmd = "02%02X00".format(pid)
                val flat = flatten(cmd, POLL_TIMEOUT_MS) ?: return@forEach
                replies.append(flat).append(' ')
                val echo = "42%02X00".format(pid)
                val at = flat.indexOf(echo)
                if (at < 0) return@forEach
                val hex = flat.substring(at + echo.length)
                if (hex.length < sig.bytes * 2) return@forEach
                val bytes = IntArray(sig.bytes) { hex.substring(it * 2, it * 2 + 2).toIntOrNull(16) ?: -1 }
                if (bytes.any { it < 0 }) return@forEach
                runCatching { sig.decode(bytes) }.getOrNull()?.let {
                    // Locale.US keeps a dot as the decimal separator. For example, 812.0 with zero
                    // decimals and a unit of rpm gives 812 rpm, and trim drops the trailing space
                    // when the unit is empty.
                    add(FreezeFrameEntry(sig.label, String.format(Locale.US, "%." +
                        sig.decimals + "f %s", it, sig.unit).trim()))
                }
            }
        }
        // A freeze frame is returned when either the trigger code or at least one value was read;
        // replies holds every reply seen, separated by spaces.
        return if (code == null && values.isEmpty()) null
        else FreezeFrame(code, values, replies.toString().trim())
    }

    // ---------- transport ----------

    /** Issue an `AT` command. */
    private fun at(cmd: String, timeoutMs: Long = 3000): String =
        transport.request(cmd, timeoutMs)

    /**
     * Establish the chip's state at the start of a session: `ATZ`, then `ATWS`, then `ATI`,
     * returning the first reply that comes back.
     */
    private fun openingReset(): String {
        // Each command is tried only while the link is alive. ATZ gets 6 s and four attempts, ATWS
        // and ATI get 3 s and two, and the first reply of any of them is returned as it stands,
        // whatever its content.
        var last: ObdIoException? = null
        for (cmd in listOf("ATZ", "ATWS", "ATI")) {
            if (!transport.alive) break
            try {
                return atRetry(cmd, timeoutMs = if (cmd == "ATZ") 6000 else 3000,
                    attempts = if (cmd == "ATZ") 4 else 2)
            } catch (e: ObdIoException) {
                last = e
            }
        }
        // If the link was already down before any attempt, the generic message is thrown instead
        // of a transport error.
        throw (last ?: ObdIoException("The adapter did not answer ATZ, ATWS or ATI"))
    }

    /**
     * Retry a command until it gets a reply, pausing between attempts, and give up as soon as
     * the link drops.
     */
    private fun atRetry(cmd: String, timeoutMs: Long, attempts: Int = 4): String {
        // The alive check runs before every attempt, so a dropped link ends the retries with the
        // last error seen. The 400 ms pause also follows the final failed attempt.
        var last: ObdIoException? = null
        repeat(attempts) {
            if (!transport.alive) throw (last ?: ObdIoException("The link has dropped"))
            try {
                return at(cmd, timeoutMs)
            } catch (e: ObdIoException) {
                last = e
                Thread.sleep(400)
            }
        }
        throw (last ?: ObdIoException("No reply to $cmd"))
    }

    /** Issue a command and normalise the reply to upper case with the chip's chatter removed. */
    private fun raw(cmd: String, timeoutMs: Long): String =
        at(cmd, timeoutMs)
            .replace("SEARCHING...", "")
            .uppercase()

    /** Run a PID command, treat every error token as a miss, strip the newlines. */
    private fun flatten(cmd: String, timeoutMs: Long): String? {
        // Transport failures and error replies both give null; NODATA is the one error not added
        // to errorCount. raw has already upper-cased the reply, so the tokens match whatever case
        // the chip used.
        val resp = try {
            raw(cmd, timeoutMs)
        } catch (_: ObdIoException) {
            errorCount++
            return null
        }
        val flat = resp.replace("\n", "")
        if (isError(flat)) {
            if (!flat.contains("NODATA")) errorCount++
            return null
        }
        return flat
    }

    // Looks for 41 plus the pid, for example 410D for pid 0x0D, and decodes the signal's byte
    // count after it. Extra bytes are ignored, and any non-hex byte or decode exception gives
    // null.
    private fun decodeSingle(flat: String, signal: Signal): Double? {
        val echo = "41%02X".format(signal.pid)
        val at = flat.indexOf(echo)
        if (at < 0) return null

        val hex = flat.substring(at + echo.length)
        if (hex.length < signal.bytes * 2) return null

        val data = IntArray(signal.bytes) { i ->
            hex.substring(i * 2, i * 2 + 2).toIntOrNull(16) ?: return null
        }
        return runCatching { signal.decode(data) }.getOrNull()
    }

    // A blank reply counts as an error. Tokens are plain substrings, so ERROR catches any reply
    // containing that word, and ? catches the chip's rejection of a command.
    private fun isError(flat: String): Boolean {
        if (flat.isBlank()) return true
        return ERROR_TOKENS.any { flat.contains(it) }
    }

    /** Support-bitmap replies pack thirty-two pids into four bytes; the top bit is pid base+1. */
    private fun parseBitmap(resp: String, base: Int, into: MutableSet<Int>) {
        // Example: 4100BE3EB813 gives the bits BE3EB813. Bit 31, the top bit of BE, is pid 1, and
        // bit 0 is pid 32, which is what makes wakeVehicle ask for 0120. A missing echo or fewer
        // than eight hex digits adds nothing.
        val flat = resp.replace("\n", "")
        val want = "41%02X".format(base)
        val at = flat.indexOf(want)
        if (at < 0) return

        val hex = flat.substring(at + want.length)
        if (hex.length < 8) return

        val bits = hex.substring(0, 8).toLongOrNull(16) ?: return
        for (n in 0 until 32) {
            if ((bits shr (31 - n)) and 1L == 1L) {
                into.add(base + n + 1)
            }
        }
    }

    // Asks for mode 09 pid 02. The raw reply is always returned alongside the VIN, and is empty
    // only when the request itself failed.
    private fun readVin(): Pair<String, String> {
        val resp = try {
            raw("0902", 5000)
        } catch (_: ObdIoException) {
            return "" to ""
        }
        if (isError(resp)) return "" to resp

        // Over CAN the VIN is one message; older buses send it as several lines, each starting
        // again with 4902 and its sequence byte, so each message's own marker is dropped.
        val messages = joinMultiFrame(resp, between = "\n").split("\n")
        if (messages.none { it.contains("490201") }) return "" to resp

        // One ASCII byte per character after each message's marker.
        val body = messages.joinToString("") { it.substringAfter("4902", "").drop(2) }
        val chars = StringBuilder()
        var i = 0
        // Hex pairs after the markers are read until seventeen printable characters are collected,
        // and non-printable bytes are skipped without counting. Anything shorter than seventeen
        // after trimming returns an empty VIN.
        while (i + 1 < body.length && chars.length < 17) {
            val b = body.substring(i, i + 2).toIntOrNull(16) ?: break
            if (b in 0x20..0x7E) chars.append(b.toChar())
            i += 2
        }
        val vin = chars.toString().trim()
        return (if (vin.length == 17) vin else "") to resp
    }

    /**
     * Read DTCs in [kind]'s mode and decode the 2-byte codes. Returns the codes together with
     * the raw reply.
     */
    fun readDtcCodes(kind: DtcKind, isCan: Boolean): Pair<List<String>, String> {
        val resp = try {
            raw(kind.mode, 5000)
        } catch (_: ObdIoException) {
            return emptyList<String>() to ""
        }
        if (isError(resp)) return emptyList<String>() to resp

        // The reply byte is the mode plus 0x40; for mode 03 the marker is 43.
        val marker = "%02X".format(kind.mode.toInt(16) + 0x40)
        val codes = mutableListOf<String>()
        // Each module's answer, and on older buses each message of up to three codes, starts with
        // the marker again, so the messages are read one at a time.
        for (flat in joinMultiFrame(resp, between = "\n").split("\n")) {
            val idx = flat.indexOf(marker)
            if (idx < 0) continue

            // Over CAN a one-byte count follows the reply byte; it is skipped.
            var hex = flat.substring(idx + 2)
            if (isCan && hex.length >= 2) hex = hex.substring(2)

            var i = 0
            // Codes come in byte pairs. An all-zero pair is padding and is skipped, and a non-hex
            // pair ends the loop. Duplicates are then removed in first-seen order. Example: the CAN
            // reply 43010128 has count 01 and code bytes 01 28, decoded as P0128.
            while (i + 3 < hex.length) {
                val a = hex.substring(i, i + 2).toIntOrNull(16) ?: break
                val b = hex.substring(i + 2, i + 4).toIntOrNull(16) ?: break
                i += 4
                if (a == 0 && b == 0) continue
                codes += dtcFromBytes(a, b)
            }
        }
        return codes.distinct() to resp
    }

    /**
     * Join ISO-TP multi-frame responses. With headers off, a multi-frame reply is a length
     * line followed by numbered frames:
     *
     *     014
     *     0: 4902014150
     *     1: 37353731314...
     *
     * The `0:`/`1:` indexes are dropped, and so is the bare three-character length line.
     * [between] goes between messages: each numbered frame continues the one before it.
     */
    private fun joinMultiFrame(resp: String, between: String = ""): String {
        val sb = StringBuilder()
        for (line in resp.split("\n")) {
            var s = line.trim()
            if (s.isEmpty()) continue
            val colon = s.indexOf(':')
            if (colon !in 1..2 && sb.isNotEmpty()) sb.append(between)
            if (colon in 1..2) s = s.substring(colon + 1) else if (
                s.length == 3 && s.all { it.isDigit() || it in 'A'..'F' }
            ) continue
            sb.append(s)
        }
        return sb.toString()
    }

    companion object {
        /** Largest mode-01 batch sent at once. */
        const val MAX_BATCH = 6

        /** Timeouts. */
        const val POLL_TIMEOUT_MS = 2000L
        const val BATCH_TIMEOUT_MS = 3000L
        private const val WAKE_ATTEMPTS = 3

        /** How long the preferred protocol gets to answer before auto-detect. */
        private const val KNOWN_PROTOCOL_MS = 4000L
        /** Auto-detect: the first search, then a second, shorter one. */
        private const val SEARCH_MS = 32000L
        /**
         * Together the two searches can wait about 52 seconds before openBus gives up.
         */
        private const val SECOND_SEARCH_MS = 20000L

        /** Mode `04` can take seconds. */
        const val CLEAR_TIMEOUT_MS = 6000L

        /**
         * isError matches these as substrings of a reply with newlines removed.
         * vehicleSilentMessage checks some of the same names separately to pick its message.
         */
        private val ERROR_TOKENS = listOf(
            "NODATA", "STOPPED", "UNABLETOCONNECT", "BUSINIT", "BUSERROR",
            "CANERROR", "DATAERROR", "BUFFERFULL", "ERROR", "?",
        )

        /** Decode a DTC's two bytes into its five-character code, such as `P0128`. */
        fun dtcFromBytes(a: Int, b: Int): String =
            "%c%d%01X%02X".format("PCBU"[a shr 6 and 3], a shr 4 and 3, a and 0xF, b)

        /** The values read from a freeze frame. */
        private val FREEZE_FRAME_SIGNALS = listOf(
            Signals.RPM, Signals.SPEED, Signals.LOAD, Signals.COOLANT, Signals.THROTTLE,
            Signals.MAP, Signals.MAF, Signals.TRIM_SHORT, Signals.TRIM_LONG,
        )

        /**
         * Keyed by the last character of the ATDPN reply; a character missing from the map is
         * shown as unknown.
         */
        private val PROTOCOL_NAMES = mapOf(
            "1" to "SAE J1850 PWM",
            "2" to "SAE J1850 VPW",
            "3" to "ISO 9141-2",
            "4" to "ISO 14230-4 KWP (5 baud init)",
            "5" to "ISO 14230-4 KWP (fast init)",
            "6" to "ISO 15765-4 CAN 11 bit, 500 kbps",
            "7" to "ISO 15765-4 CAN 29 bit, 500 kbps",
            "8" to "ISO 15765-4 CAN 11 bit, 250 kbps",
            "9" to "ISO 15765-4 CAN 29 bit, 250 kbps",
            "A" to "SAE J1939 CAN",
        )
    }
}
