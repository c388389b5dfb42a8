/*
 * Holds one immutable snapshot of the recorder: adapter identity and capabilities, vehicle ID,
 * latest signal values, counters, session timing, diagnostics, user-action progress, trip and
 * performance data, per-signal statistics, alerts and a command transcript. Because it is a data
 * class with defaults on every field, a fresh instance describes an idle recorder with nothing
 * read yet, and changes are made by copying with only the altered fields replaced. The two derived
 * flags below depend only on status.
 */
package ee.alnoria.obdlogger.service

import ee.alnoria.obdlogger.drive.PerformanceBests
import ee.alnoria.obdlogger.drive.PerformanceRun
import ee.alnoria.obdlogger.drive.TripState
import ee.alnoria.obdlogger.obd.Diagnostics
import ee.alnoria.obdlogger.obd.SleepSupport
import ee.alnoria.obdlogger.obd.VinFacts

/** Live recorder state. */
data class RecorderState(
    val status: Status = Status.IDLE,
    val message: String = "",
    val adapterName: String = "",
    val adapterAddress: String = "",
    /** The adapter's identification banner. */
    val banner: String = "",
    /** Protocol description reported by the adapter. */
    val protocol: String = "",
    /** Whether multi-command batching is in use. */
    val batching: Boolean = false,
    /** Adapter sleep support. */
    val sleepSupport: SleepSupport = SleepSupport.NONE,
    /** True while the adapter is asleep. */
    val adapterAsleep: Boolean = false,
    /** Vehicle ID — empty until read. */
    val vin: String = "",
    /** Facts decoded from [vin]; null until decoded. */
    val vinFacts: VinFacts? = null,
    val values: Map<String, Double> = emptyMap(),
    val rows: Int = 0,
    val pollsPerSecond: Double = 0.0,
    /** Adapter-level failures during polling. */
    val adapterErrors: Int = 0,
    /** Engine starts detected this session. */
    val crankEvents: Int = 0,
    /** Epoch ms of session start. */
    val sessionStartedAt: Long = 0L,
    /** Log file basename (empty when none). */
    val logFileName: String = "",
    /** Adapter/ECU diagnostics. */
    val diagnostics: Diagnostics? = null,
    /** What a user action is currently doing — null when idle. */
    val busy: String? = null,
    /** Outcome of the last user action. */
    val actionResult: String? = null,
    /** Trip in progress. */
    val trip: TripState = TripState(),
    /** Personal bests across past sessions. */
    val bests: PerformanceBests = PerformanceBests(),
    /** Summary of the most recently ended session. */
    val lastRun: PerformanceRun? = null,
    // --- live session analytics ---
    val stats: Map<String, SignalStats> = emptyMap(),   // min/max/mean per signal
    val activeAlerts: List<String> = emptyList(),
    // --- adapter transcript ---
    /** Recent adapter commands with their replies. */
    val adapterTranscript: List<String> = emptyList(),
) {
    /**
     * True for every status except IDLE and ERROR, so CONNECTING and WAITING count as active even
     * though no data is flowing.
     */
    val isActive: Boolean
        get() = status == Status.CONNECTING || status == Status.RECORDING ||
            status == Status.WAITING || status == Status.SCANNING

    /**
     * Narrower than isActive: only RECORDING and SCANNING count, so a CONNECTING or WAITING
     * recorder is active but not connected.
     */
    val isConnected: Boolean
        get() = status == Status.RECORDING || status == Status.SCANNING
}
