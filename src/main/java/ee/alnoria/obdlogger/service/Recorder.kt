/*
 * Runs the recording and the fault-code actions, and publishes everything they learn as one
 * RecorderState. start opens the link to the bonded adapter, sends a throwaway wake byte and runs
 * ElmSession.handshake with the saved protocol first; then poll loops until stop or a dropped link.
 * Each round reads the supported signals through readGroup, derives boost, writes one DriveLog row
 * and feeds the trip computer, the performance detector, the alert engine and the per-signal
 * statistics. While the engine is off a round reads only Signals.FAST, and during a crank's voltage
 * dip only Signals.BURST, so a start is sampled densely. A silent car puts the recorder in WAITING
 * with the reason, and between checks an STN adapter sleeps when the settings allow. Fault reads
 * and clears borrow the running session, taking turns with the poll rounds through one mutex, or
 * open a link of their own when nothing is recording. All work runs on Dispatchers.IO in a scope
 * this object owns; the adapter calls block, so stop closes the link to unblock them.
 */
package ee.alnoria.obdlogger.service

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import ee.alnoria.obdlogger.drive.AlertEngine
import ee.alnoria.obdlogger.drive.AlertEvent
import ee.alnoria.obdlogger.drive.PerformanceDetector
import ee.alnoria.obdlogger.drive.TripComputer
import ee.alnoria.obdlogger.drive.describe
import ee.alnoria.obdlogger.log.DriveLog
import ee.alnoria.obdlogger.log.FaultSnapshot
import ee.alnoria.obdlogger.obd.ElmSession
import ee.alnoria.obdlogger.obd.ObdIoException
import ee.alnoria.obdlogger.obd.ObdTransport
import ee.alnoria.obdlogger.obd.Signals
import ee.alnoria.obdlogger.obd.VinDecoder
import ee.alnoria.obdlogger.settings.SettingsStore
import ee.alnoria.obdlogger.vehicle.FuelType
import ee.alnoria.obdlogger.vehicle.VehicleStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The one recorder of the app. [RecorderService] drives it; the screens read [state].
 */
object Recorder {

    /** Shortest poll round, so a fast adapter does not write rows faster than they mean anything. */
    private const val ROUND_MS = 200L

    /** Pause before asking a silent car again. */
    private const val WAIT_MS = 15_000L

    /** How long an STN adapter sleeps before it is woken to ask a silent car again. */
    private const val SLEEP_MS = 60_000L

    /** Drop below the engine-off voltage that marks a starter motor turning. */
    private const val CRANK_DIP_V = 0.8

    /** A dip lasting longer than this is a load left on, not a start. */
    private const val CRANK_MAX_MS = 4_000L

    /** Why the recorder waits when the car stops answering in the middle of a session. */
    private const val QUIET = "The car stopped answering. The adapter itself is working, so this " +
        "is the ignition: switch it on, or start the engine."

    private val _state = MutableStateFlow(RecorderState())

    /** Everything the recorder knows now. */
    val state: StateFlow<RecorderState> = _state

    private val _alerts = MutableSharedFlow<AlertEvent>(extraBufferCapacity = 16)

    /** Alert rules that have just fired, for [RecorderService] to notify. */
    val alerts: SharedFlow<AlertEvent> = _alerts

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** One request at a time on the adapter: poll rounds and fault actions take turns. */
    private val lock = Mutex()

    private var job: Job? = null
    @Volatile private var link: ObdTransport? = null
    @Volatile private var session: ElmSession? = null
    @Volatile private var stopRequested = false

    /** Fired alerts that are still breached, by alert id, as shown in activeAlerts. */
    private val shownAlerts = LinkedHashMap<String, String>()

    /** Starts recording through the bonded adapter at [address]; ignored while already active. */
    fun start(context: Context, address: String) {
        if (_state.value.isActive) return
        val app = context.applicationContext
        stopRequested = false
        // A new session starts from a clean state; bests, the last run and the last scan stay.
        _state.update {
            RecorderState(
                status = Status.CONNECTING,
                adapterAddress = address,
                diagnostics = it.diagnostics,
                actionResult = it.actionResult,
                bests = it.bests,
                lastRun = it.lastRun,
            )
        }
        // ATOMIC: a stop before the coroutine runs still reaches record's finally, which ends the state.
        job = scope.launch(start = CoroutineStart.ATOMIC) { record(app, address) }
    }

    /** Ends the recording; the log's last line says it was stopped. */
    fun stop() {
        stopRequested = true
        // The adapter calls block on the socket, so closing it is what stops them.
        link?.close()
        job?.cancel()
    }

    /** Reads stored, pending and permanent codes and saves them as a fault file. */
    fun readFaults(context: Context, address: String) =
        act(context, address, "Reading fault codes") { app, s ->
            val d = s.readDiagnostics()
            val file = FaultSnapshot.write(app, s.info, d, "Fault codes read on request")
            _state.update { it.copy(diagnostics = d) }
            val codes = d.all.map { it.code }.distinct()
            (if (codes.isEmpty()) "No fault codes." else "Found ${codes.joinToString(", ")} " +
                "(${d.stored.size} stored, ${d.pending.size} pending, ${d.permanent.size} permanent).") +
                " Saved in ${file.name}."
        }

    /** Saves the codes, clears them, then reads again to see what came straight back. */
    fun clearFaults(context: Context, address: String) =
        act(context, address, "Clearing fault codes") { app, s ->
            val before = s.readDiagnostics()
            val file = FaultSnapshot.write(app, s.info, before, "Saved before clearing the codes")
            val accepted = s.clearDtcs()
            val after = s.readDiagnostics()
            _state.update { it.copy(diagnostics = after) }
            // Permanent codes cannot be cleared by a tool, so only stored and pending ones count.
            val back = (after.stored + after.pending).map { it.code }.distinct()
            val outcome = when {
                !accepted && back.isEmpty() -> "The car did not accept the clear."
                !accepted -> "The car did not accept the clear; still stored: ${back.joinToString(", ")}."
                back.isEmpty() -> "The car accepted the clear and no codes came back."
                else -> "The car accepted the clear, but these came straight back: ${back.joinToString(", ")}."
            }
            "$outcome The codes from before are saved in ${file.name}."
        }

    /** Hides the alerts shown now; they show again only after recovering and firing anew. */
    fun dismissAlerts() {
        synchronized(shownAlerts) { shownAlerts.clear() }
        _state.update { it.copy(activeAlerts = emptyList()) }
    }

    /** Hides the last action's result line. */
    fun dismissResult() = _state.update { it.copy(actionResult = null) }

    private suspend fun record(app: Context, address: String) {
        var t: ObdTransport? = null
        var log: DriveLog? = null
        var failure = ""
        try {
            val l = ObdTransport(device(app, address)).also { t = it; link = it }
            // A stop that came before the link existed could not close it.
            if (stopRequested) return
            _state.update { it.copy(adapterName = l.deviceName, message = "Connecting to ${l.deviceName}") }
            l.connect()
            val s = handshake(l) { msg -> _state.update { it.copy(message = msg) } }
            session = s
            val drive = DriveLog(app).also { log = it }
            publish(s, l) {
                copy(sessionStartedAt = System.currentTimeMillis(), logFileName = drive.file.name)
            }
            poll(s, l, drive)
        } catch (e: Exception) {
            failure = e.message ?: e.toString()
        } finally {
            session = null
            link = null
            t?.close()
            val reason = if (stopRequested) "Stopped by the user." else failure
            log?.end(reason)
            synchronized(shownAlerts) { shownAlerts.clear() }
            _state.update {
                it.copy(
                    status = if (stopRequested) Status.IDLE else Status.ERROR,
                    message = if (stopRequested) "" else reason,
                    adapterAsleep = false,
                    activeAlerts = emptyList(),
                    adapterTranscript = t?.transcript ?: it.adapterTranscript,
                )
            }
        }
    }

    /** Poll rounds until the coroutine is cancelled or the link fails. */
    private suspend fun poll(s: ElmSession, t: ObdTransport, log: DriveLog) {
        val trip = TripComputer()
        val perf = PerformanceDetector()
        val alertEngine = AlertEngine()
        val latest = mutableMapOf<String, Double?>()
        var stats = emptyMap<String, SignalStats>()
        var rows = 0
        var cranks = 0
        var pps = 0.0
        var lastRound = 0L
        var greeted = false
        var running = false
        // The last engine-off voltage outside a crank, the level a crank's dip is measured from.
        var restVolts: Double? = null
        var crankSince = 0L
        while (true) {
            val began = System.currentTimeMillis()
            val settings = SettingsStore.current
            if (!ask(t) { s.wakeVehicle() }) {
                // The car is silent, but the adapter still reads the battery: a parked row.
                _state.update { it.copy(status = Status.WAITING, message = s.vehicleSilentReason) }
                val volts = ask(t) { s.readAdapterVoltage() }
                log.row(began, "parked", mapOf(Signals.ADAPTER_VOLTS.key to volts))
                rows++
                publish(s, t) { copy(rows = rows) }
                rest(s, t)
                continue
            }
            if (!greeted) {
                greeted = true
                greet(s, log)
            }

            val group = when {
                crankSince != 0L -> Signals.BURST
                running -> Signals.ALL
                else -> Signals.FAST
            }.filter { s.supports(it) }
            val round = ask(t) { s.readGroup(group) }.toMutableMap()
            Signals.derive(round)
            val now = System.currentTimeMillis()
            if (Signals.RPM in group) {
                running = (round[Signals.RPM.key] ?: 0.0) > TripComputer.ENGINE_RUNNING_RPM
            }
            // The starter pulls the battery well below its resting level before the engine runs;
            // the rows of that dip are the crank that LogAnalysis measures.
            val volts = round[Signals.ADAPTER_VOLTS.key]
            val crank = !running && volts != null &&
                restVolts?.let { volts < it - CRANK_DIP_V } == true &&
                (crankSince == 0L || now - crankSince < CRANK_MAX_MS)
            if (crank) {
                if (crankSince == 0L) {
                    crankSince = now
                    cranks++
                }
            } else {
                crankSince = 0L
                if (!running && volts != null) restVolts = volts
            }
            log.row(now, if (crank) "crank" else if (running) "" else "parked", round)
            rows++

            latest.putAll(round)
            val values = buildMap { latest.forEach { (k, v) -> if (v != null) put(k, v) } }
            round.forEach { (k, v) -> if (v != null) stats = stats + (k to (stats[k]?.plus(v) ?: SignalStats.of(v))) }

            // Trip and timers take the speed the speedometer correction makes true; the log and
            // the gauges keep what the car reported.
            val profile = VehicleStore.current
            val speed = round[Signals.SPEED.key]?.let { profile?.correctedSpeed(it) ?: it }
            trip.setFuelType(profile?.fuelType ?: FuelType.UNKNOWN)
            trip.onSample(now, speed, round[Signals.RPM.key], round[Signals.FUEL_RATE.key], round[Signals.MAF.key])
            if (settings.performanceTimersEnabled) {
                perf.onSample(now, speed)?.let { run ->
                    _state.update { it.copy(lastRun = run, bests = it.bests.with(run)) }
                }
                perf.onSampleRollOn(now, speed)?.let { roll -> _state.update { it.copy(bests = it.bests.with(roll)) } }
            }
            val fired = if (settings.alertsEnabled) {
                alertEngine.evaluate(now, values, settings.alerts, running)
            } else {
                alertEngine.reset()
                emptyList()
            }
            fired.forEach { _alerts.tryEmit(it) }
            val shown = synchronized(shownAlerts) {
                fired.forEach { shownAlerts[it.id] = it.describe() }
                shownAlerts.keys.retainAll(alertEngine.active)
                shownAlerts.values.toList()
            }

            // Smoothed, so one slow reply does not make the figure jump.
            if (lastRound != 0L) {
                val rate = 1000.0 / (now - lastRound).coerceAtLeast(1)
                pps = if (pps == 0.0) rate else 0.8 * pps + 0.2 * rate
            }
            lastRound = now
            // A round in which no car signal answered means the ignition went off.
            val quiet = !running && group.any { it.pid != null } &&
                group.none { it.pid != null && round[it.key] != null }
            publish(s, t) {
                copy(
                    status = if (quiet) Status.WAITING else Status.RECORDING,
                    message = if (quiet) QUIET else "",
                    values = values,
                    stats = stats,
                    rows = rows,
                    pollsPerSecond = pps,
                    crankEvents = cranks,
                    trip = trip.state(),
                    activeAlerts = shown,
                )
            }
            if (quiet) rest(s, t) else delay((ROUND_MS - (System.currentTimeMillis() - began)).coerceAtLeast(1))
        }
    }

    /** The car has answered for the first time this session: keep its protocol, learn its VIN. */
    private fun greet(s: ElmSession, log: DriveLog) {
        saveProtocol(s)
        val vin = s.info.vin
        if (vin.isNotBlank()) {
            log.vin(vin)
            VehicleStore.onVinSeen(vin)
        }
        _state.update {
            it.copy(
                status = Status.RECORDING,
                message = "",
                vin = vin,
                vinFacts = vin.takeIf { v -> v.isNotBlank() }?.let { v -> VinDecoder.decode(v) },
            )
        }
    }

    /**
     * Runs [block] on the recording's session, in turn with the fault actions. The session turns
     * most link failures into missing values, so a link that died underneath is caught here.
     */
    private suspend fun <T> ask(t: ObdTransport, block: () -> T): T =
        lock.withLock { block() }.also { if (!t.alive) throw ObdIoException("The link to the adapter dropped.") }

    /** Waits before asking a silent car again; an STN adapter sleeps meanwhile if allowed. */
    private suspend fun rest(s: ElmSession, t: ObdTransport) {
        if (SettingsStore.current.adapterSleepEnabled && ask(t) { s.enterLowPower() }) {
            publish(s, t) { copy(adapterAsleep = true) }
            delay(SLEEP_MS)
            ask(t) { s.wakeUp() }
            publish(s, t) { copy(adapterAsleep = false) }
        } else {
            delay(WAIT_MS)
        }
    }

    /**
     * The wake byte, then the handshake with the saved protocol tried first. Some adapters drop
     * the first byte after the link opens, so that one is sent for nothing and may fail.
     */
    private fun handshake(t: ObdTransport, onProgress: (String) -> Unit = {}): ElmSession {
        runCatching { t.request("", 1000) }
        val s = ElmSession(t, onProgress)
        s.handshake(SettingsStore.current.lastProtocol)
        return s
    }

    /** Remembers the protocol the car answered on, so the next handshake tries it first. */
    private fun saveProtocol(s: ElmSession) {
        val protocol = s.info.protocolNumber
        if (protocol.isNotBlank() && protocol != SettingsStore.current.lastProtocol) {
            SettingsStore.update { it.copy(lastProtocol = protocol) }
        }
    }

    /**
     * Runs a fault action on the recording's session, or on a link of its own when nothing is
     * recording, with [busy] shown while it runs and its returned sentence as the result.
     */
    private fun act(context: Context, address: String, busy: String, work: (Context, ElmSession) -> String) {
        val app = context.applicationContext
        val live = session
        if (_state.value.busy != null) return
        if (live == null && _state.value.isActive) {
            _state.update { it.copy(actionResult = "The recorder is still connecting; try again once it is recording.") }
            return
        }
        _state.update {
            it.copy(busy = busy, actionResult = null, status = if (live == null) Status.SCANNING else it.status)
        }
        scope.launch {
            val result = try {
                if (live != null) lock.withLock { work(app, awake(live)) } else scan(app, address) { work(app, awake(it)) }
            } catch (e: Exception) {
                "$busy failed: ${e.message ?: e}"
            }
            _state.update { it.copy(busy = null, actionResult = result) }
        }
    }

    /** The session, if the car is answering on it. */
    private fun awake(s: ElmSession): ElmSession = s.also { check(s.info.vehicleAwake) { s.vehicleSilentReason } }

    /** A link just for one action, closed again afterwards. */
    private fun <T> scan(app: Context, address: String, work: (ElmSession) -> T): T {
        val t = ObdTransport(device(app, address))
        var s: ElmSession? = null
        try {
            _state.update { it.copy(adapterName = t.deviceName, adapterAddress = address) }
            t.connect()
            s = handshake(t)
            if (s.info.vehicleAwake) saveProtocol(s)
            return work(s)
        } finally {
            t.close()
            val done: RecorderState.() -> RecorderState = { copy(status = Status.IDLE) }
            s?.let { publish(it, t, done) } ?: _state.update { it.done().copy(adapterTranscript = t.transcript) }
        }
    }

    /** Applies [change] and refreshes the fields the session and the link report. */
    private fun publish(s: ElmSession, t: ObdTransport, change: RecorderState.() -> RecorderState) =
        _state.update {
            it.change().copy(
                banner = s.info.banner,
                protocol = s.info.protocolName,
                batching = s.batchingEnabled,
                sleepSupport = s.sleepSupport,
                adapterErrors = s.errorCount,
                adapterTranscript = t.transcript,
            )
        }

    private fun device(app: Context, address: String): BluetoothDevice =
        (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.getRemoteDevice(address)
}
