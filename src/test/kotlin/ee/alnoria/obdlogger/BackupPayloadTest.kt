/*
 * The backup document: everything written by build comes back from parse (drive figures rounded
 * to three decimals), and parse refuses foreign, newer and broken files while reading a partial
 * one with defaults for what it lacks.
 */
package ee.alnoria.obdlogger

import ee.alnoria.obdlogger.analysis.CrankEvent
import ee.alnoria.obdlogger.analysis.DriveStats
import ee.alnoria.obdlogger.backup.BackupPayload
import ee.alnoria.obdlogger.backup.FaultRecord
import ee.alnoria.obdlogger.obd.Signals
import ee.alnoria.obdlogger.settings.AlertRule
import ee.alnoria.obdlogger.settings.AppSettings
import ee.alnoria.obdlogger.settings.GaugeStyle
import ee.alnoria.obdlogger.units.DistanceUnit
import ee.alnoria.obdlogger.units.EconomyUnit
import ee.alnoria.obdlogger.units.PressureUnit
import ee.alnoria.obdlogger.units.SpeedUnit
import ee.alnoria.obdlogger.units.TempUnit
import ee.alnoria.obdlogger.units.UnitSystem
import ee.alnoria.obdlogger.units.Units
import ee.alnoria.obdlogger.vehicle.BatteryType
import ee.alnoria.obdlogger.vehicle.FuelType
import ee.alnoria.obdlogger.vehicle.VehicleProfile
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric supplies a working org.json, which the payload is built with and read back through.
 */
@RunWith(RobolectricTestRunner::class)
class BackupPayloadTest {
    @Test
    fun buildThenParseGivesTheSameBack() {
        // Every field set here must come back equal after the round trip, so a field that build
        // drops or parse misreads fails the equality check.
        val settings = AppSettings(
            heroKey = Signals.RPM.key, heroStyle = GaugeStyle.GRAPH, heroMin = 500.0, heroMax = 7000.0,
            secondaryKeys = listOf(Signals.SPEED.key),
            units = Units(UnitSystem.UK, SpeedUnit.MPH, TempUnit.FAHRENHEIT, PressureUnit.BAR, DistanceUnit.MILES, EconomyUnit.MPG_US),
            keepScreenOn = true, mirrorHud = true, alertsEnabled = false, performanceTimersEnabled = false,
            recordingDetailsExpanded = false,
            alerts = listOf(AlertRule(Signals.RPM.key, min = 700.0, max = 6500.0, engineRunningOnly = true, enabled = false)),
        )
        val car = VehicleProfile(
            vin = "WVWZZZ1KZAW000001", name = "Golf", fuelType = FuelType.DIESEL, displacementL = 1.6,
            tankLitres = 55.0, batteryType = BatteryType.AGM, batteryAh = 70, speedoCorrectionPercent = 3.5,
        )
        // The fault text holds a quote, a newline and a non-ASCII letter, so JSON escaping has to
        // survive the round trip.
        val fault = FaultRecord("faults-1.txt", "P0301 \"misfire\"\nü")
        // Positional fields: 12.34567 is the distance, and the nulls are figures with no value;
        // the one crank's lowest voltage is 9.87654.
        val drive = DriveStats(
            "drive-1.csv", 1000, 61000, 60, car.vin, 12.34567, 88.0, 60.0, 5.0, 14.1, null, null, 30.0,
            null, null, null, 90.0, null, listOf(CrankEvent(1000, 12.4, 9.87654, null, null, 800, "csv")),
        )
        // Drives come back as JSON objects rather than DriveStats, so they are checked key by key
        // below.
        val back = BackupPayload.parse(BackupPayload.build("0.8.10", 1234, settings, listOf(car), listOf(drive), listOf(fault)))
        assertEquals(settings, back.settings)
        assertEquals(listOf(car), back.vehicles)
        assertEquals(listOf(fault), back.faults)
        // The payload's format version (1) is separate from the app version string and the
        // creation time passed to build.
        assertEquals(listOf(1, "0.8.10", 1234L), listOf(back.version, back.appVersion, back.createdAt))
        val d = back.drives.single()
        // Drive figures are rounded to three decimals, so 12.34567 becomes 12.346; a delta of 0.0
        // demands that exact value.
        assertEquals(12.346, d.getDouble("distanceKm"), 0.0)
        // A null figure is left out of the JSON, not written as null.
        assertFalse(d.has("chargingP5V"))
        // The same rounding applies inside the crank array: 9.87654 becomes 9.877.
        assertEquals(9.877, d.getJSONArray("cranks").getJSONObject(0).getDouble("voltsMin"), 0.0)
    }

    @Test
    fun refusesForeignNewerAndBrokenFilesAndFillsGapsWithDefaults() {
        // A different app name, a newer format version (2) and a missing version each raise
        // IllegalArgumentException; the JSON is the assertion message, so a failure shows which
        // case slipped through.
        for (json in listOf("""{"app":"other","v":1}""", """{"app":"obdlogger","v":2}""", """{"app":"obdlogger"}""")) {
            assertThrows(json, IllegalArgumentException::class.java) { BackupPayload.parse(json) }
        }
        // Text that is not JSON at all lets org.json's JSONException through instead of becoming
        // an IllegalArgumentException.
        assertThrows(JSONException::class.java) { BackupPayload.parse("not json") }

        // With only the app name and version present, settings are null and every list is empty
        // rather than failing.
        val bare = BackupPayload.parse("""{"app":"obdlogger","v":1}""")
        assertNull(bare.settings)
        assertTrue(bare.vehicles.isEmpty() && bare.drives.isEmpty() && bare.faults.isEmpty())

        // A payload with bad pieces: an unknown gauge style, units with only speed set, a
        // malformed alert line, one junk vehicle line beside a pipe-separated one with empty
        // fields, and a fault with a name but no text.
        val partial = BackupPayload.parse(
            """{"app":"obdlogger","v":1,"settings":{"heroStyle":"NOPE","units":{"speed":"MPH"},"alerts":["|bad"]},""" +
                """"vehicles":["junk","VIN|Van|DIESEL|||AGM||0.0|v1"],"faults":[{"name":"faults-x.txt"}]}""",
        )
        // The result equals default settings with only the speed unit changed, so the unknown
        // style and the bad alert line both fall back to defaults instead of failing the parse.
        assertEquals(AppSettings(units = Units(speed = SpeedUnit.MPH)), partial.settings)
        // The junk vehicle line is skipped, while the pipe-separated line with empty fields still
        // yields a vehicle named Van.
        assertEquals(listOf("Van"), partial.vehicles.map { it.name })
        // A fault without text comes back with empty text.
        assertEquals(listOf(FaultRecord("faults-x.txt", "")), partial.faults)
    }
}
