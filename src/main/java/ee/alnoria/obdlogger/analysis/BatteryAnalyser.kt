/*
 * Builds a battery health report from a list of recorded drives by running four independent checks
 * (crank voltage, charging voltage, resting state of charge and parked drift) and merging their
 * findings. `analyse` is the only entry point that ties them together: it flattens every drive's
 * cranks into one time-ordered list, calls each check in a fixed order, then appends general
 * notes. The findings are then sorted by severity, and the first one decides the worst level and
 * the headline. The object holds no mutable state, so calls are independent.
 */
package ee.alnoria.obdlogger.analysis

import java.util.Locale

/**
 * Turns recorded drives into a battery report: crank depth, charging voltage, resting
 * state of charge and parked voltage drift, each summarised as findings.
 */
object BatteryAnalyser {

    /** A crank whose lowest voltage falls under this suggests a weak battery (the usual load test). */
    const val CRANK_PASS_V = 9.6
    private const val UNDERCHARGE_V = 13.2
    private const val OVERCHARGE_V = 15.0
    private const val PARTIAL_SOC_V = 12.4
    private const val CRANK_TEMP_GATE_C = 15.0
    private const val CRANK_TREND_DROP_V = 0.3
    private const val REGEN_SPREAD_V = 1.0
    /**
     * Negative because a falling parked voltage gives a negative drift; a drift below this value,
     * such as -22, counts as steeper than normal standby draw.
     */
    private const val DRAIN_MV_PER_HOUR = -15.0

    /** Rest voltage to state of charge points, highest first. Values between two points
     * are interpolated linearly. */
    private val SOC_TABLE = listOf(
        12.65 to 100, 12.45 to 75, 12.24 to 50, 12.06 to 25, 11.9 to 5,
    )

    /**
     * Walks adjacent pairs of the table and interpolates inside the first segment that contains
     * the voltage. For 12.35 V, the segment is 12.24 to 12.45, so f = 0.11 / 0.21 ≈ 0.524 and 50 +
     * 0.524 × 25 ≈ 63.1, which truncates to 63. An exact table point, such as 12.45, matches the
     * upper segment first with f = 0 and gives 75.
     */
    fun estimateStateOfCharge(restVolts: Double): Int {
        if (restVolts >= SOC_TABLE.first().first) return 100
        for (i in 0 until SOC_TABLE.size - 1) {
            val (vHi, sHi) = SOC_TABLE[i]
            val (vLo, sLo) = SOC_TABLE[i + 1]
            if (restVolts in vLo..vHi) {
                val f = (restVolts - vLo) / (vHi - vLo)
                return (sLo + f * (sHi - sLo)).toInt()
            }
        }
        // Reached for anything below 11.9 V, and also for NaN, because every range test is then
        // false; so the estimate jumps from 5 straight to 0.
        return 0
    }

    fun analyse(drives: List<DriveStats>, now: Long = System.currentTimeMillis()): BatteryReport {
        // Sorted by timestamp so that the trend check in `crankFindings` can treat the front of
        // the list as older cranks and the back as newer ones.
        val cranks = drives.flatMap { it.cranks }.sortedBy { it.at }
        // Spans from the earliest start to the latest end across all drives, divided by
        // milliseconds per day; for example, 36 hours of span gives 1.5.
        val historyDays = if (drives.isEmpty()) 0.0
            else (drives.maxOf { it.endedAt } - drives.minOf { it.startedAt }) / 86_400_000.0

        // Returns early so that no check has to handle an empty list; the report then carries a
        // single INFO finding.
        if (drives.isEmpty()) {
            return BatteryReport(
                generatedAt = now,
                drives = drives,
                cranks = cranks,
                findings = listOf(
                    Finding(
                        Severity.INFO,
                        "Nothing recorded yet",
                        "Record at least one drive and one overnight park, then come back. " +
                            "The useful comparisons need a few days of history."
                    )
                ),
                vin = "",
                spanDays = 0.0,
                totalRows = 0,
                headline = "No data yet",
                worst = Severity.INFO,
            )
        }

        val findings = mutableListOf<Finding>()
        // The order of these calls sets the order of findings that share a severity, because the
        // later `sortedBy` is stable.
        findings += crankFindings(cranks)
        findings += chargingFindings(drives)
        findings += restFindings(drives)
        findings += drainFindings(drives)

        // Added after the checks, so it sits after their findings of the same INFO severity.
        if (historyDays < 3) {
            findings += Finding(
                Severity.INFO,
                "Only ${historyDays.fmt()} days of history",
                "Thresholds below are generic. Once there are about 30 days recorded, the " +
                    "app can compare this vehicle against its own earlier behaviour, which is " +
                    "far more reliable than any absolute number."
            )
        }

        // Always added, so the findings list is never empty when it reaches the sort below and the
        // `?: Severity.INFO` fallback is not reached.
        findings += Finding(
            Severity.INFO,
            "What this cannot tell you",
            "Alternator diode ripple is an AC fault that this sampling rate cannot see; it " +
                "needs a scope or a proper charging system tester. True state of health needs " +
                "a load test or a current sensor. Drain below roughly 100 mA does not move " +
                "the resting voltage fast enough to measure here."
        )

        // Findings are sorted ascending by severity ordinal, so the first element holds the
        // lowest-ordinal severity; `worst` and `headline` both read that first element.
        val ordered = findings.sortedBy { it.severity.ordinal }
        val worst = ordered.firstOrNull()?.severity ?: Severity.INFO

        return BatteryReport(
            generatedAt = now,
            drives = drives,
            cranks = cranks,
            findings = ordered,
            vin = drives.lastOrNull { it.vin.isNotBlank() }?.vin.orEmpty(),
            spanDays = historyDays,
            totalRows = drives.sumOf { it.rows },
            headline = headline(worst, ordered),
            worst = worst,
        )
    }

    /**
     * For FAULT and WARN, the headline reuses the title of the first sorted finding, which after
     * the sort is a finding of exactly that worst severity.
     */
    private fun headline(worst: Severity, findings: List<Finding>): String = when (worst) {
        Severity.FAULT -> findings.first().title
        Severity.WARN -> findings.first().title
        Severity.GOOD -> "Nothing in the recorded data looks wrong"
        Severity.INFO -> "Not enough recorded yet to draw a conclusion"
    }

    // --- Crank depth -----------------------------------------------------------------

    private fun crankFindings(cranks: List<CrankEvent>): List<Finding> {
        if (cranks.isEmpty()) {
            return listOf(
                Finding(
                    Severity.INFO,
                    "No cranks captured yet",
                    "Start the recorder before turning the key, not after. The crank lasts " +
                        "under a second and it is the most diagnostic moment there is."
                )
            )
        }
        val out = mutableListOf<Finding>()
        // Taken over all cranks, cold ones included, and used only in the message text; the pass
        // or fail decision below uses the warm subset.
        val worst = cranks.minBy { it.voltsMin }

        // Only cranks above the temperature gate can raise a fault; a crank with no
        // recorded temperature counts as warm.
        val warm = cranks.filter { (it.ambientC ?: 99.0) > CRANK_TEMP_GATE_C }
        // Null when every crank was at or below 15 °C, and then the fault branch cannot fire. For
        // example, a 9.0 V crank at 10 °C does not raise a fault, but a 9.4 V crank at 20 °C does.
        val warmWorst = warm.minByOrNull { it.voltsMin }

        when {
            warmWorst != null && warmWorst.voltsMin < CRANK_PASS_V -> out += Finding(
                Severity.FAULT,
                "Crank voltage dropped to ${warmWorst.voltsMin.fmt()} V",
                "Below the $CRANK_PASS_V V mark a healthy 12 V battery should hold under " +
                    "starter load at normal temperature. That points at a weak battery, or " +
                    "a starter drawing more than it should. Worst of ${cranks.size} recorded " +
                    "cranks: ${worst.voltsMin.fmt()} V."
            )
            else -> out += Finding(
                Severity.GOOD,
                "Cranks hold ${worst.voltsMin.fmt()} V at worst",
                "Across ${cranks.size} recorded start${if (cranks.size == 1) "" else "s"}, " +
                    "the lowest the voltage went was ${worst.voltsMin.fmt()} V, " +
                    (if (worst.voltsMin >= CRANK_PASS_V) "above the $CRANK_PASS_V V pass mark."
                    else "on a start at or below $CRANK_TEMP_GATE_C °C, where the $CRANK_PASS_V V pass mark does not apply.")
            )
        }

        // Compare the average of the older half of the cranks with the newer half.
        if (cranks.size >= 6) {
            // With an odd count, the middle crank is left out of both halves. For 7 cranks, half =
            // 3: the first three are averaged as old and `drop(4)` leaves the last three as new.
            val half = cranks.size / 2
            val old = cranks.take(half).map { it.voltsMin }.average()
            val new = cranks.drop(cranks.size - half).map { it.voltsMin }.average()
            // Positive when the newer cranks sag more. For example, an old average of 10.2 V and a
            // new one of 9.8 V give 0.4, which meets the 0.3 threshold and adds a WARN.
            val drop = old - new
            if (drop >= CRANK_TREND_DROP_V) {
                out += Finding(
                    Severity.WARN,
                    "Crank voltage is trending down by ${drop.fmt()} V",
                    "The first half of the recorded cranks averaged ${old.fmt()} V, the " +
                        "most recent half ${new.fmt()} V. A battery fails on a slope, and " +
                        "this is the shape of one. Worth comparing at similar temperatures."
                )
            }
        }
        return out
    }

    // --- Charging --------------------------------------------------------------------

    private fun chargingFindings(drives: List<DriveStats>): List<Finding> {
        // Only drives with a charging median and more than 120 seconds of charging take part.
        val charging = drives.filter { it.chargingMedianV != null && it.chargingSeconds > 120 }
        if (charging.isEmpty()) {
            return listOf(
                Finding(
                    Severity.INFO,
                    "No charging data yet",
                    "Record a drive of a few minutes with the engine running so the charging " +
                        "voltage can be measured."
                )
            )
        }
        val out = mutableListOf<Finding>()
        val medians = charging.mapNotNull { it.chargingMedianV }.sorted()
        // Takes the element at index size / 2, so for an even count it picks the upper middle:
        // [13.1, 13.4, 13.9, 14.2] gives 13.9.
        val overallMedian = medians[medians.size / 2]

        // A wide p5 to p95 spread within any drive is taken as a regenerative / "smart"
        // charging system.
        val regen = charging.any {
            val p5 = it.chargingP5V
            val p95 = it.chargingP95V
            // One drive with a spread above 1 V marks the whole vehicle as regenerative. For
            // example, p5 of 12.6 and p95 of 14.1 give a spread of 1.5.
            p5 != null && p95 != null && (p95 - p5) > REGEN_SPREAD_V
        }

        // A drive with no p95 is treated as 0.0 and so never counts as overcharging. This fault
        // can appear alongside any outcome of the undercharge check.
        val overcharge = charging.filter { (it.chargingP95V ?: 0.0) > OVERCHARGE_V }
        if (overcharge.isNotEmpty()) {
            out += Finding(
                Severity.FAULT,
                "Charging voltage went above ${OVERCHARGE_V.fmt()} V",
                "Sustained overcharging damages the battery and can boil electrolyte. Seen " +
                    "on ${overcharge.size} of ${charging.size} recorded drives. This usually " +
                    "means a voltage regulator fault."
            )
        }

        val low = charging.filter { (it.chargingMedianV ?: 99.0) < UNDERCHARGE_V }
        // A FAULT needs at least two low drives and no regenerative spread. Any low drive with
        // regeneration gives INFO. Everything else, including a single low drive on a
        // non-regenerative system, falls through to GOOD.
        if (low.size >= 2 && !regen) {
            out += Finding(
                Severity.FAULT,
                "Charging voltage is low, median ${overallMedian.fmt()} V",
                "Normal regulation is roughly 13.5 to 14.8 V with the engine running. This " +
                    "sat below $UNDERCHARGE_V V across ${low.size} drives, and the voltage " +
                    "did not swing the way a regenerative charging strategy does. That " +
                    "points at the charging system."
            )
        } else if (low.isNotEmpty() && regen) {
            // The displayed range spans the lowest p5 and highest p95 of all charging drives, with
            // a missing percentile counted as 0.0.
            out += Finding(
                Severity.INFO,
                "Low charging voltage, but the pattern looks deliberate",
                "The voltage swings widely within a drive, which is what regenerative or " +
                    "\"smart\" charging does: the alternator is backed off under " +
                    "acceleration and pushed up on overrun. On this vehicle a low average " +
                    "is not by itself a fault. Median ${overallMedian.fmt()} V, range " +
                    "${charging.minOf { it.chargingP5V ?: 0.0 }.fmt()} to " +
                    "${charging.maxOf { it.chargingP95V ?: 0.0 }.fmt()} V."
            )
        } else {
            out += Finding(
                Severity.GOOD,
                "Charging voltage looks normal at ${overallMedian.fmt()} V",
                "Median with the engine running, across ${charging.size} recorded drive" +
                    "${if (charging.size == 1) "" else "s"}. Normal regulation is roughly " +
                    "13.5 to 14.8 V."
            )
        }
        return out
    }

    // --- Rest / state of charge ------------------------------------------------------

    private fun restFindings(drives: List<DriveStats>): List<Finding> {
        // Keeps the drives list order and is not sorted by time, so "latest" and `takeLast(10)`
        // follow the order in which the caller supplied the drives.
        val rests = drives.mapNotNull { d -> d.restVoltage?.let { d.startedAt to it } }
        if (rests.isEmpty()) {
            return listOf(
                Finding(
                    Severity.INFO,
                    "No true resting voltage yet",
                    "State of charge can only be read after the battery has sat for at " +
                        "least 8 hours, because surface charge from driving takes that long " +
                        "to dissipate. Leave the recorder running overnight with the adapter " +
                        "plugged in and this fills itself in."
                )
            )
        }
        val recent = rests.takeLast(10)
        val latest = recent.last().second
        val soc = estimateStateOfCharge(latest)
        val partial = recent.count { it.second < PARTIAL_SOC_V }

        // A strict majority of at least three readings is needed. With 4 or 5 recent rests, 3 must
        // be below 12.4 V; with only 2 rests, the result is always GOOD.
        return if (partial > recent.size / 2 && recent.size >= 3) {
            listOf(
                Finding(
                    Severity.WARN,
                    "Battery is regularly sitting part charged, ${soc}% at last check",
                    "$partial of the last ${recent.size} proper rest measurements were below " +
                        "${PARTIAL_SOC_V.fmt()} V. If the charging voltage is normal, the " +
                        "usual causes are drives too short to replace what starting costs, " +
                        "or a replacement battery that was never registered to the vehicle " +
                        "so the charging strategy is still tuned for the old one."
                )
            )
        } else {
            listOf(
                Finding(
                    Severity.GOOD,
                    "Resting voltage ${latest.fmt()} V, about ${soc}% charged",
                    "Measured after a genuine soak, which is the only voltage state of " +
                        "charge can be read from. Based on ${recent.size} rest measurement" +
                        "${if (recent.size == 1) "" else "s"}."
                )
            )
        }
    }

    // --- Parked drift ----------------------------------------------------------------

    private fun drainFindings(drives: List<DriveStats>): List<Finding> {
        val drifts = drives.mapNotNull { it.parkDriftMvPerHour }
        if (drifts.isEmpty()) return emptyList()
        // The most negative drift is the steepest fall. For example, -22 is below -15, so the
        // result is a WARN reporting 22 mV per hour.
        val worst = drifts.min()
        return if (worst < DRAIN_MV_PER_HOUR) {
            listOf(
                Finding(
                    Severity.WARN,
                    "Voltage falls ${(-worst).fmt()} mV per hour while parked",
                    "Steeper than the ${(-DRAIN_MV_PER_HOUR).fmt()} mV per hour that " +
                        "ordinary standby draw produces, which suggests something is staying " +
                        "awake. Remember the adapter itself draws 20 to 50 mA: unplug it " +
                        "and repeat to see how much of this is the tool."
                )
            )
        } else {
            listOf(
                Finding(
                    Severity.GOOD,
                    "Parked voltage is stable",
                    "Falling ${(-worst).fmt()} mV per hour at worst, which is ordinary " +
                        "standby draw. Note this only resolves gross drain, above roughly " +
                        "100 mA."
                )
            )
        }
    }

    /**
     * Formats with a US locale so that the decimal point is always '.', which the trimming depends
     * on. Two decimals are then stripped of trailing zeros and a bare point: 13.50 becomes "13.5"
     * and 14.00 becomes "14".
     */
    private fun Double.fmt(): String = "%.2f".format(Locale.US, this).trimEnd('0').trimEnd('.')
}
