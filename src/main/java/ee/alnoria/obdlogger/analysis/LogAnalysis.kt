/*
 * Reads drive-log CSV files line by line and condenses each one into a DriveStats summary. The
 * summary holds distance, running and idle time, charging-voltage percentiles, rest-voltage decay
 * and merged crank events. analyseAll picks the newest logs and passes each to analyse, which
 * keeps all running state in local variables. analyse credits each interval to the previous
 * sample's rpm and speed. Charging voltages go into a VoltHistogram, and long-soak parked voltages
 * go into a LinearFit. Consecutive crank rows are merged by the local closeCrank helper, which
 * must run on every non-crank row and once more after the last line.
 */
package ee.alnoria.obdlogger.analysis

import java.io.File
import kotlin.math.max
import kotlin.math.min

/** Rolls the driving numbers (idle time, distance) and the charging distribution up from the drive logs. */
object LogAnalysis {
    /**
     * When there are more logs than this, only the 60 with the newest modification time are read.
     */
    private const val MAX_FILES = 60            // newest logs analysed at most
    /**
     * An interval of up to 30 s is integrated. A longer one, such as a two-minute pause, adds
     * nothing to running, idle or charging time or to distance.
     */
    private const val MAX_GAP_S = 30.0          // longer gaps between samples are not integrated

    /** RPM above which the adapter voltage counts as charging voltage. */
    private const val CHARGING_RPM = 800.0
    /** RPM above which the engine counts as running. */
    private const val ENGINE_RUNNING_RPM = 400.0
    /** Minimum time since the engine last ran for a parked sample to count as rest voltage. */
    private const val REST_SOAK_HOURS = 8.0

    /** Scan every drive log (newest first, capped). */
    fun analyseAll(files: List<File>): List<DriveStats> =
        files.filter { it.extension == "csv" }
            .sortedByDescending { it.lastModified() }
            .take(MAX_FILES)
            .mapNotNull { analyse(it) }
            .sortedBy { it.startedAt }          // returned oldest first

    /**
     * Single pass over one CSV. Returns null if the file can't be read or has no samples;
     * tolerant of missing columns (older logs) — absent values are skipped, not fatal.
     */
    fun analyse(file: File): DriveStats? {
        // Stays empty unless a "# vin: " line carries exactly 17 characters after trimming.
        var vin = ""
        var header: Map<String, Int>? = null
        // Zero means no timestamp has been seen yet. A first timestamp that stays zero makes the
        // file count as empty at the end.
        var firstTms = 0L
        var lastTms = 0L
        var n = 0
        var distKm = 0.0
        var maxSpeed = 0.0
        var engineRun = 0.0
        var idle = 0.0
        var charging = 0.0
        var coolantMax: Double? = null
        var ambient: Double? = null             // last ambient reading
        val hist = VoltHistogram()
        // These describe the previous sample, whose state is credited with the interval ending at
        // the current row. prevRpm and prevSpeed keep the last non-null reading, so a row missing
        // rpm or speed does not reset them.
        var prevTms = 0L
        var prevSpeed: Double? = null
        var prevRpm: Double? = null
        // Last time the engine ran, and the last voltage seen outside a crank
        var lastEngineRunTms = 0L
        // Not updated on crank rows, so it holds the voltage read just before the current crank
        // run began.
        var lastSampleVolts: Double? = null
        // Rest-drain decay: latest qualifying park, and a fit over ALL of them
        var restVolts: Double? = null
        var restH: Double? = null
        val restFit = LinearFit()
        // Cranks — contiguous "crank" runs collapsed to one event (min volts = depth of the dip)
        var crankStartTms = 0L
        var crankLastTms = 0L
        // These sentinels are reset at each crank start. If crankMinVolts survives unchanged, the
        // run had no voltage readings.
        var crankMinVolts = Double.MAX_VALUE
        var crankMaxVolts = -Double.MAX_VALUE
        var crankVoltsBefore: Double? = null

        val cranks = ArrayList<CrankEvent>()
        var inCrank = false
        // Ends an open crank run and appends it to cranks, dropping a run that had no voltage at
        // all. It does nothing when no run is open, so every non-crank row can call it.
        fun closeCrank() {
            if (!inCrank) return
            inCrank = false
            if (crankMinVolts == Double.MAX_VALUE) return
            // voltsAfter is the highest reading inside the run, not a reading taken after it.
            // Duration spans the first to the last crank row, so rows at 1000 and 1600 ms give 600
            // ms.
            cranks += CrankEvent(
                at = crankStartTms,
                voltsBefore = crankVoltsBefore,
                voltsMin = crankMinVolts,
                voltsAfter = if (crankMaxVolts > -Double.MAX_VALUE) crankMaxVolts else null,
                ambientC = ambient,
                durationMs = (crankLastTms - crankStartTms).coerceAtLeast(0),
                source = file.name
            )
        }

        // Any exception while reading the file discards the whole log as null.
        try {
            file.useLines { lines ->
                for (line in lines) {
                    // Comment lines may appear anywhere, even before the header, and never count
                    // as samples.
                    if (line.startsWith("#")) {
                        // The VIN tagged onto the file, kept only if it has the full 17 characters
                        if (line.startsWith("# vin: ")) {
                            val v = line.removePrefix("# vin: ").trim()
                            if (v.length == 17) vin = v
                        }
                        continue
                    }
                    // The first non-comment line is the header. Mapping names to positions lets
                    // columns come in any order or be absent.
                    if (header == null) { header = line.split(",").withIndex()
                        .associate { it.value.trim() to it.index }; continue }
                    val c = line.split(",")
                    // A column missing from the header or a short row yields null. d also turns
                    // blank or unparseable text into null.
                    fun s(key: String): String? = header?.get(key)?.let { c.getOrNull(it) }
                    fun d(key: String): Double? = s(key)?.takeIf { it.isNotBlank() }?.toDoubleOrNull()

                    // Rows without a parseable timestamp are skipped entirely and are not counted.
                    val tms = s("timestamp_ms")?.toLongOrNull() ?: continue
                    n++
                    if (firstTms == 0L) firstTms = tms
                    lastTms = tms
                    val event = s("event")?.trim().orEmpty()
                    val volts = d("adapter_volts")
                    val rpm = d("rpm")
                    val speed = d("speed_kmh")

                    // ambient: prefer the ambient column, fall back to intake air temperature until one is seen
                    d("ambient_c")?.let { ambient = it }
                        ?: run { if (ambient == null) d("intake_air_c")?.let { ambient = it } }
                    // The first coolant reading seeds the maximum.
                    d("coolant_c")?.let { coolantMax = max(coolantMax ?: it, it) }

                    // Idle/driving split — integrate independently of adapter_volts presence.
                    val dtS = if (prevTms != 0L) ((tms - prevTms) / 1000.0) else 0.0
                    // The first sample has a dtS of 0 and adds nothing. A timestamp that goes
                    // backwards gives a negative dtS, which falls outside the range and is
                    // skipped.
                    if (dtS in 0.0..MAX_GAP_S) {
                        // The interval is classed by the rpm at its start, that is, the previous
                        // sample's rpm.
                        val running = prevRpm?.let { it > ENGINE_RUNNING_RPM } == true
                        if (running) {
                            engineRun += dtS
                            // Idle is part of engineRun: engine running and speed below 1 km/h.
                            if (prevSpeed?.let { it < 1.0 } == true) idle += dtS
                        }
                        // Distance accrues whenever a previous speed is known, even with the
                        // engine off. For example, 60 km/h over 30 s gives 60·30/3600 = 0.5 km.
                        prevSpeed?.let { distKm += it * dtS / 3600.0 }   // km/h × s → km
                    }
                    speed?.let { maxSpeed = max(maxSpeed, it) }
                    // Uses the current row's rpm, so the soak clock starts at the last running
                    // sample.
                    if (rpm != null && rpm > ENGINE_RUNNING_RPM) lastEngineRunTms = tms

                    // Charging histogram — voltage only means something with the engine running
                    if (volts != null && rpm != null && rpm > CHARGING_RPM) {
                        // Rows between 400 and 800 rpm count as running but are neither
                        // histogrammed nor counted as charging time.
                        hist.add(volts)
                        // Charging time is judged by the current row's rpm, unlike running time,
                        // which uses the previous row's rpm.
                        if (dtS in 0.0..MAX_GAP_S) charging += dtS
                    }

                    // Rest voltage — a parked sample with a long soak behind it: lastEngineRunTms
                    // is the soak's start and the sample is its end. Every qualifying one also
                    // feeds the decay fit — ALL of them, not just the last.
                    if (volts != null && event == "parked" && lastEngineRunTms != 0L) {
                        // Example: a parked sample 36,000,000 ms after the last run gives 10 h,
                        // which passes the 8 h threshold.
                        val soakH = (tms - lastEngineRunTms) / 3_600_000.0
                        if (soakH >= REST_SOAK_HOURS) {
                            // Later qualifying samples overwrite these values, so the summary
                            // reports the last one in the file.
                            restVolts = volts; restH = soakH
                            restFit.add(soakH, volts)
                        }
                    }

                    // Crank events — collapse the contiguous "crank" run; record its voltage dip
                    if (event == "crank") {
                        // The first row of a run records the start time, resets the extremes and
                        // snapshots the voltage from before the crank.
                        if (!inCrank) {
                            inCrank = true; crankStartTms = tms
                            crankMinVolts = Double.MAX_VALUE; crankMaxVolts = -Double.MAX_VALUE
                            crankVoltsBefore = lastSampleVolts   // voltage just before cranking started
                        }
                        crankLastTms = tms
                        volts?.let { crankMinVolts = min(crankMinVolts, it); crankMaxVolts = max(crankMaxVolts, it) }
                    } else {
                        // Any non-crank row ends the run, including rows whose event text is
                        // empty.
                        closeCrank()
                        volts?.let { lastSampleVolts = it }
                    }

                    // Updated on every timestamped row, even after an out-of-range gap, so
                    // integration resumes from here.
                    prevTms = tms
                    rpm?.let { prevRpm = it }
                    speed?.let { prevSpeed = it }
                }
            }
        } catch (e: Exception) { return null }
        // Closes a crank run that lasted until the end of the file.
        closeCrank()
        // A file with only a header and comments, or only untimestamped rows, gives n of 0 and
        // returns null.
        if (n == 0 || firstTms == 0L) return null

        // The percentiles are null when no sample was above charging rpm.
        return DriveStats(
            fileName = file.name,
            startedAt = firstTms,
            endedAt = lastTms,
            rows = n,
            vin = vin,
            distanceKm = distKm,
            maxSpeedKmh = maxSpeed,
            engineRunSeconds = engineRun,
            idleSeconds = idle,
            chargingMedianV = hist.percentile(0.50),
            chargingP5V = hist.percentile(0.05),
            chargingP95V = hist.percentile(0.95),
            chargingSeconds = charging,
            restVoltage = restVolts,
            restAfterHours = restH,
            parkDriftMvPerHour = restFit.slopeMilliVoltsPerHour(),
            maxCoolantC = coolantMax,
            ambientC = ambient,
            cranks = cranks
        )
    }
}
