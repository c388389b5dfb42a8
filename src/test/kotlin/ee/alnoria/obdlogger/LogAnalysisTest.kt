/*
 * LogAnalysis rules on made drive-log CSVs: crank runs and their dip, rest voltage after an 8 h
 * soak and the parked drift fit, running/idle/charging time, distance and charging percentiles,
 * and the comment, VIN and malformed-row handling.
 */
package ee.alnoria.obdlogger

import ee.alnoria.obdlogger.analysis.CrankEvent
import ee.alnoria.obdlogger.analysis.LogAnalysis
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class LogAnalysisTest {
    @get:Rule
    val dir = TemporaryFolder()

    private fun csv(name: String, text: String): File = dir.newFile(name).apply { writeText(text.trimIndent()) }

    @Test
    fun crankRunsMergeIntoOneEventWithTheVoltageBeforeAndTheDip() {
        val f = csv("drive-1.csv", """
            # vin: WVWZZZAUZFW123456
            timestamp_ms,event,adapter_volts,rpm,ambient_c
            1000,parked,12.6,,5
            1500,crank,10.2,,
            1700,crank,9.3,,
            2100,crank,10.8,,
            2500,,14.1,900,
            3000,crank,,,
            3500,,14.0,900,
            4000,crank,9.9,,
            # ended: stopped by the user
        """)
        val s = LogAnalysis.analyse(f)!!
        // The run without any voltage is dropped; the run that reaches the end of the file is kept.
        assertEquals(
            listOf(
                CrankEvent(1500, 12.6, 9.3, 10.8, 5.0, 600, "drive-1.csv"),
                CrankEvent(4000, 14.0, 9.9, 9.9, 5.0, 0, "drive-1.csv"),
            ),
            s.cranks,
        )
        assertEquals("WVWZZZAUZFW123456", s.vin)
        assertEquals(8, s.rows)
        assertEquals(4000L, s.endedAt)
    }

    @Test
    fun restVoltageNeedsAnEightHourSoakAndTheDriftFitsEveryQualifyingSample() {
        val h = 3_600_000L
        val parked = listOf(1 to "12.60", 8 to "12.50", 9 to "12.48", 10 to "12.46", 11 to "12.44", 12 to "12.42", 13 to "12.40")
        val rows = parked.joinToString("\n") { (hour, v) -> "${hour * h + 1000},parked,$v," }
        val full = LogAnalysis.analyse(csv("park.csv", "timestamp_ms,event,adapter_volts,rpm\n1000,,14.2,2000\n$rows"))!!
        assertEquals(12.40, full.restVoltage!!, 1e-9)
        assertEquals(13.0, full.restAfterHours!!, 1e-3)
        // Hours 8 to 13 fall 20 mV an hour; the 1 h reading is too soon after the engine ran.
        assertEquals(-20.0, full.parkDriftMvPerHour!!, 1e-6)

        // Five qualifying samples are too few for a fit.
        val short = LogAnalysis.analyse(csv("short.csv", "timestamp_ms,event,adapter_volts,rpm\n1000,,14.2,2000\n" +
            rows.lines().dropLast(1).joinToString("\n")))!!
        assertEquals(12.42, short.restVoltage!!, 1e-9)
        assertNull(short.parkDriftMvPerHour)
    }

    @Test
    fun timeDistanceAndChargingPercentilesFollowTheRpmAndGapRules() {
        val s = LogAnalysis.analyse(csv("drive-2.csv", """
            timestamp_ms,event,adapter_volts,rpm,speed_kmh
            1000,,12.0,600,0
            11000,,13.0,2000,0
            21000,,13.0,2000,36
            oops,,14.5,2000,36
            31000,,14.5,2000,36
            41000,,14.5,,36
            161000,,14.5,2000,36
            171000,,14.5,2000,0
            176000
        """))!!
        assertEquals(8, s.rows)
        // Intervals are credited to the previous row's rpm and speed; the 120 s gap adds nothing.
        assertEquals(55.0, s.engineRunSeconds, 1e-9)
        assertEquals(25.0, s.idleSeconds, 1e-9)
        assertEquals(0.3, s.distanceKm, 1e-9)
        assertEquals(36.0, s.maxSpeedKmh, 1e-9)
        // Charging counts rows above 800 rpm (not the 600 rpm one, not the blank one).
        assertEquals(40.0, s.chargingSeconds, 1e-9)
        assertEquals(13.0, s.chargingP5V!!, 0.05)
        assertEquals(14.5, s.chargingMedianV!!, 0.05)
        assertEquals(14.5, s.chargingP95V!!, 0.05)
    }

    @Test
    fun commentsShortVinsEmptyFilesAndOtherFilesAreLeftOut() {
        val late = csv("drive-b.csv", "# vin: TOOSHORT\ntimestamp_ms,event,rpm\n# note\n5000,,900\n")
        val early = csv("drive-a.csv", "timestamp_ms,event,rpm\n1000,,900\n").apply { setLastModified(late.lastModified() + 5000) }
        val empty = csv("drive-c.csv", "# vin: WVWZZZAUZFW123456\ntimestamp_ms,event,rpm\n")
        val text = csv("faults-1.txt", "timestamp_ms,event\n1,\n")
        assertNull(LogAnalysis.analyse(empty))
        val all = LogAnalysis.analyseAll(listOf(late, text, empty, early))
        // Oldest first by their recorded time, whatever the files' modification times.
        assertEquals(listOf("drive-a.csv", "drive-b.csv"), all.map { it.fileName })
        assertEquals("", all[1].vin)
        assertEquals(1, all[1].rows)
        assertNull(all[1].chargingMedianV)
    }
}
