/*
 * BatteryAnalyser rules: which cranks can fault and the crank trend, the charging verdicts (low,
 * deliberate, over, normal, too little data), rest state of charge and parked drift, and the
 * report's ordering, headline, VIN and span of days.
 */
package ee.alnoria.obdlogger

import ee.alnoria.obdlogger.analysis.BatteryAnalyser
import ee.alnoria.obdlogger.analysis.CrankEvent
import ee.alnoria.obdlogger.analysis.DriveStats
import ee.alnoria.obdlogger.analysis.Severity.FAULT
import ee.alnoria.obdlogger.analysis.Severity.GOOD
import ee.alnoria.obdlogger.analysis.Severity.INFO
import ee.alnoria.obdlogger.analysis.Severity.WARN
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * A plain JUnit test: BatteryAnalyser is fed DriveStats directly, with no logs or Android.
 */
class BatteryAnalyserTest {
    /**
     * One day in milliseconds, used to space drive start times.
     */
    private val day = 86_400_000L

    /**
     * Each drive lasts one hour and has 100 rows; p5 and p95 default to the median, so a drive has
     * a flat charging spread unless they are set, and the second rest figure is 10.0 only when a
     * rest voltage is given.
     */
    private fun drive(
        start: Long = 0,
        median: Double? = null,
        p5: Double? = median,
        p95: Double? = median,
        chargingS: Double = 600.0,
        rest: Double? = null,
        drift: Double? = null,
        cranks: List<CrankEvent> = emptyList(),
        vin: String = "",
    ) = DriveStats("d$start.csv", start, start + 3_600_000, 100, vin, 10.0, 80.0, 600.0, 60.0,
        median, p5, p95, chargingS, rest, rest?.let { 10.0 }, drift, null, null, cranks)

    /**
     * Each crank starts at 12.6 V and dips to volts; a null ambient means no temperature reading.
     */
    private fun crank(at: Long, volts: Double, ambient: Double? = null) = CrankEvent(at, 12.6, volts, 11.0, ambient, 600, "x")

    /** The findings as "SEVERITY title" lines, in report order. */
    private fun findings(vararg drives: DriveStats) =
        BatteryAnalyser.analyse(drives.toList()).findings.map { "${it.severity} ${it.title}" }

    @Test
    fun onlyWarmCranksFaultAndANewerHalfThatSagsWarns() {
        // A 9.0 V dip at 10 °C is not a fault, so the cold crank is excused and counts only as the
        // worst voltage held.
        assertTrue("GOOD Cranks hold 9 V at worst" in findings(drive(cranks = listOf(crank(1, 9.0, 10.0)))))
        // A crank with no temperature counts as warm.
        assertTrue("FAULT Crank voltage dropped to 9.5 V" in findings(drive(cranks = listOf(crank(1, 9.0, 10.0), crank(2, 9.5)))))
        // At 20 °C a 9.4 V dip faults, so a warm crank must stay above that.
        assertTrue("FAULT Crank voltage dropped to 9.4 V" in findings(drive(cranks = listOf(crank(1, 9.4, 20.0)))))

        // The cranks are put in time order across drives before the older and newer halves are compared.
        val newer = drive(start = day, cranks = listOf(9.9, 9.8, 9.7).mapIndexed { i, v -> crank(day + i, v) })
        val older = drive(cranks = listOf(10.3, 10.2, 10.1).mapIndexed { i, v -> crank(1L + i, v) })
        // In time order the cranks run 10.3, 10.2, 10.1, 9.9, 9.8, 9.7; the older half averages
        // 10.2 and the newer half 9.8, so the trend is down by 0.4 V.
        assertTrue("WARN Crank voltage is trending down by 0.4 V" in findings(newer, older))
        assertTrue(findings(drive(cranks = listOf(10.3, 10.2, 9.8, 9.7, 9.6).mapIndexed { i, v -> crank(1L + i, v) }))
            .none { "trending" in it })
    }

    @Test
    fun chargingVerdicts() {
        // Two drives that both charge at a 12.9 V median give a low-charging fault.
        assertTrue("FAULT Charging voltage is low, median 12.9 V" in findings(drive(median = 12.9), drive(median = 12.9)))
        // When one drive ranges from 12.6 to 14.1 V, the same low median is read as deliberate and
        // drops to INFO.
        assertTrue("INFO Low charging voltage, but the pattern looks deliberate" in
            findings(drive(median = 12.9), drive(median = 12.9, p5 = 12.6, p95 = 14.1)))
        // One low drive is not enough; the overall median is the upper middle of the drives' medians.
        assertTrue("GOOD Charging voltage looks normal at 14.2 V" in findings(drive(median = 12.9), drive(median = 14.2)))
        // A median of 14.5 V is normal, but a p95 of 15.3 V is above 15 V and faults on its own.
        assertTrue("FAULT Charging voltage went above 15 V" in findings(drive(median = 14.5, p95 = 15.3)))
        // Only 120 s of charging counts as no charging data, while the helper's default of 600 s
        // is enough.
        assertTrue("INFO No charging data yet" in findings(drive(median = 12.0, chargingS = 120.0)))
    }

    @Test
    fun restStateOfChargeAndParkedDrift() {
        // Known points of the estimate: 12.35 V gives 63%, 12.45 V gives 75%, and the ends are
        // 12.8 V at 100% and 11.5 V at 0%.
        assertEquals(63, BatteryAnalyser.estimateStateOfCharge(12.35))
        assertEquals(75, BatteryAnalyser.estimateStateOfCharge(12.45))
        assertEquals(100, BatteryAnalyser.estimateStateOfCharge(12.8))
        assertEquals(0, BatteryAnalyser.estimateStateOfCharge(11.5))
        // Rest voltages of 12.3, 12.5, 12.3 and 12.35 V; the last, 12.35 V, gives the 63% in the
        // warning.
        val low = listOf(12.3, 12.5, 12.3, 12.35).map { drive(rest = it) }
        assertTrue("WARN Battery is regularly sitting part charged, 63% at last check" in findings(*low.toTypedArray()))
        // Keeping only the last two readings (12.3 and 12.35 V) turns the warning into a GOOD
        // finding for the latest rest.
        assertTrue("GOOD Resting voltage 12.35 V, about 63% charged" in findings(*low.drop(2).toTypedArray()))
        // Of the two drifts the steeper, -22 mV per hour, is the one reported.
        assertTrue("WARN Voltage falls 22 mV per hour while parked" in findings(drive(drift = -10.0), drive(drift = -22.0)))
        // A drift of -10 mV per hour alone counts as stable.
        assertTrue("GOOD Parked voltage is stable" in findings(drive(drift = -10.0)))
        // With no drift figure there is no parked finding at all.
        assertTrue(findings(drive()).none { "Parked" in it || "parked" in it })
    }

    @Test
    fun reportOrdersWorstFirstAndTakesItsHeadlineSpanAndVin() {
        // No drives give a fixed headline and a single finding.
        val none = BatteryAnalyser.analyse(emptyList())
        assertEquals(listOf("No data yet", "Nothing recorded yet"), listOf(none.headline, none.findings.single().title))

        // Crank 9.0 V with no temperature is warm, so it faults; both 12.9 V medians give the
        // charging fault, and the -22 mV drift warns.
        val r = BatteryAnalyser.analyse(listOf(
            drive(median = 12.9, vin = "WVWZZZAUZFW123456", cranks = listOf(crank(1, 9.0))),
            drive(start = day / 2, median = 12.9, drift = -22.0),
        ))
        assertEquals(FAULT, r.worst)
        // Of two faults the crank check's comes first, so it is the headline.
        assertEquals("Crank voltage dropped to 9 V", r.headline)
        // Findings are ordered worst first; sortedBy is stable, so ties keep the analyser's check
        // order, which puts the crank fault ahead of the charging fault.
        assertEquals(r.findings.sortedBy { it.severity.ordinal }, r.findings)
        assertEquals(listOf(FAULT, FAULT, WARN), r.findings.take(3).map { it.severity })
        // Span runs from the first start (0) to the last end (half a day plus one hour), 0.5 +
        // 1/24 ≈ 0.5417 days, shown as 0.54.
        assertEquals(0.5 + 1 / 24.0, r.spanDays, 1e-9)
        assertTrue(r.findings.any { it.title == "Only 0.54 days of history" })
        assertEquals("WVWZZZAUZFW123456", r.vin)
        // Two drives of 100 rows each.
        assertEquals(200, r.totalRows)

        // Spanning four days and one hour is long enough that no short-history finding appears.
        val warn = BatteryAnalyser.analyse(listOf(drive(drift = -22.0), drive(start = 4 * day)))
        assertEquals("Voltage falls 22 mV per hour while parked", warn.headline)
        assertTrue(warn.findings.none { it.title.startsWith("Only") })
        val info = BatteryAnalyser.analyse(listOf(drive()))
        // A drive with no voltage data gives INFO as the worst severity, with a headline saying
        // there is not enough recorded.
        assertEquals(INFO to "Not enough recorded yet to draw a conclusion", info.worst to info.headline)
        // With a single normal charging result, the GOOD finding comes last because lower
        // severities sort after worse ones.
        assertEquals(GOOD, BatteryAnalyser.analyse(listOf(drive(median = 14.2))).findings.last().severity)
    }
}
