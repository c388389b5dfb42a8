/*
 * Rules of the log store's files: the kind a file name's prefix gives, and the fault report text
 * (empty sections, maker codes, wrapping, readiness, freeze frame, raw replies).
 */
package ee.alnoria.obdlogger

import ee.alnoria.obdlogger.log.FaultSnapshot
import ee.alnoria.obdlogger.log.LogFile
import ee.alnoria.obdlogger.log.LogKind
import ee.alnoria.obdlogger.obd.Diagnostics
import ee.alnoria.obdlogger.obd.Dtc
import ee.alnoria.obdlogger.obd.DtcKind
import ee.alnoria.obdlogger.obd.FreezeFrame
import ee.alnoria.obdlogger.obd.FreezeFrameEntry
import ee.alnoria.obdlogger.obd.Readiness
import ee.alnoria.obdlogger.obd.SessionInfo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Runs under the default JUnit runner, so LogFile and FaultSnapshot are exercised as plain JVM
 * code with no Android context.
 */
class LogRulesTest {
    @Test
    fun kindComesFromTheCaseSensitivePrefix() {
        // Only the lowercase "faults-" and "battery-" prefixes at the very start give FAULTS and
        // REPORT; a capital F, a missing hyphen or a prefix that is not first all make these names
        // come out as DRIVE.
        val kinds = listOf("faults-1.txt", "battery-1.html", "drive-1.csv", "Faults-1.txt", "battery.html", "my-faults-1.txt")
            .map { LogFile(File(it), it, 0, 0).kind }
        assertEquals(
            listOf(LogKind.FAULTS, LogKind.REPORT, LogKind.DRIVE, LogKind.DRIVE, LogKind.DRIVE, LogKind.DRIVE),
            kinds,
        )
    }

    @Test
    fun faultReportSections() {
        // The description is well over 70 characters, so the report has to break it over several
        // indented lines.
        val long = "Manufacturer specific circuit range and performance problem in the left hand side bank two sensor"
        // One stored code, empty pending and permanent lists and a null this-cycle readiness make
        // the report show its "None." and left-out sections.
        val d = Diagnostics(
            at = 0,
            stored = listOf(Dtc("P1234", DtcKind.STORED, long, "Powertrain", generic = false)),
            pending = emptyList(),
            permanent = emptyList(),
            readinessSinceCleared = Readiness(false, 1, false, listOf(
                Readiness.Monitor("Misfire", true, false),
                Readiness.Monitor("Catalyst", false, true),
                Readiness.Monitor("EGR system", false, true),
            ), true),
            readinessThisCycle = null,
            freezeFrame = FreezeFrame(null, listOf(FreezeFrameEntry("Engine RPM", "812 rpm")), "42 0C 0C 80"),
            raw = mapOf("03" to "43 01 12 34"),
        )
        // A session with only the protocol set has no adapter and no VIN, which is why the report
        // says "unknown" and prints no VIN line.
        val text = FaultSnapshot.render(SessionInfo(protocolNumber = "6", protocolName = "CAN"), d, "test")
        val lines = text.lines()
        assertTrue(text, "Adapter:    unknown" in lines && lines.none { it.startsWith("VIN:") })
        assertTrue("  P1234  (Powertrain, manufacturer-specific)" in lines)
        // The description wraps to lines of at most 70 characters, indent included.
        val wrapped = lines.filter { it.startsWith("    ") }
        // Joining the trimmed pieces with single spaces gives back the text, so the wrap breaks
        // only at spaces and loses no word.
        assertEquals(long, wrapped.joinToString(" ") { it.trim() })
        assertTrue(wrapped.size > 1 && wrapped.all { it.length <= 70 })
        // An empty section says so and leaves out its note.
        assertEquals(listOf("PENDING CODES", "-".repeat(60), "None."), lines.dropWhile { it != "PENDING CODES" }.take(3))
        assertFalse("Seen once, not yet confirmed." in text || "Belongs to code" in text || "THIS DRIVE CYCLE" in text)
        // Whole lines are compared, so the padding that lines the values up into columns is part
        // of the format.
        assertTrue("  Engine RPM                  812 rpm" in lines)
        assertTrue("  Misfire                 NOT COMPLETE" in lines)
        // Catalyst and EGR system are gathered on one comma-joined line and do not get a row each.
        assertTrue("  Not fitted or not monitored: Catalyst, EGR system" in lines)
        assertTrue("One monitor has not finished yet. Most inspection regimes allow one." in lines)
        // After the header and the two lines below it, the raw map's entries come first and then
        // the freeze frame's own raw reply under "freezeframe".
        assertEquals(listOf("  03: 43 01 12 34", "  freezeframe: 42 0C 0C 80"), lines.dropWhile { it != "RAW RESPONSES" }.drop(3).take(2))
    }
}
