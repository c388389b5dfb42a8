/*
 * The stored forms: AlertRule and VehicleProfile lines survive a round trip and decode bad input
 * tolerantly, the speedometer correction, and the stores reading missing, unknown or broken
 * entries back as defaults.
 */
package ee.alnoria.obdlogger

import ee.alnoria.obdlogger.settings.AlertRule
import ee.alnoria.obdlogger.settings.AppSettings
import ee.alnoria.obdlogger.settings.SettingsStore
import ee.alnoria.obdlogger.units.TempUnit
import ee.alnoria.obdlogger.units.Units
import ee.alnoria.obdlogger.vehicle.BatteryType
import ee.alnoria.obdlogger.vehicle.FuelType
import ee.alnoria.obdlogger.vehicle.VehicleProfile
import ee.alnoria.obdlogger.vehicle.VehicleStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EncodingsTest {
    @After
    fun defaults() {
        SettingsStore.update { AppSettings() }
        VehicleStore.profiles.value.forEach { VehicleStore.delete(it) }
    }

    @Test
    fun alertRulesRoundTripAndDecodeTolerantly() {
        assertEquals("k||6000.0|0|1", AlertRule("k", max = 6000.0).encode())
        for (rule in AlertRule.defaults() + AlertRule("k", -1.5, 2.0, engineRunningOnly = true, enabled = false)) {
            assertEquals(rule, AlertRule.decode(rule.encode()))
        }
        assertEquals(AlertRule("k", null, 5.0, engineRunningOnly = true, enabled = false), AlertRule.decode("k|abc|5|1|yes|extra"))
        assertNull(AlertRule.decode("k|1|2|1"))
        assertNull(AlertRule.decode(" |1|2|1|1"))
        assertNull(AlertRule.decode(""))
    }

    @Test
    fun vehicleProfilesRoundTripAndDecodeTolerantly() {
        val van = VehicleProfile(
            vin = "WVWZZZ1JZXW000001", name = "Van | work", fuelType = FuelType.DIESEL, displacementL = 1.9,
            tankLitres = 55.0, batteryType = BatteryType.AGM, batteryAh = 70, speedoCorrectionPercent = 3.5,
        )
        assertEquals(van.copy(name = "Van   work"), VehicleProfile.decode(van.encode()))
        // An old eight-field line takes its id from the VIN; bad numbers and names fall back.
        assertEquals(
            VehicleProfile("vin:ABC", "ABC", "Old", FuelType.UNKNOWN, null, 40.0, BatteryType.UNKNOWN, null, 0.0),
            VehicleProfile.decode("ABC|Old|ROCKET|x|40|LEAD|7.5|fast"),
        )
        assertNull(VehicleProfile.decode("ABC|Old|PETROL|1.6|40|AGM|70"))
        // A positive correction lowers the reading.
        assertEquals(95.0, van.copy(speedoCorrectionPercent = 5.0).correctedSpeed(100.0), 1e-9)
        assertEquals(105.0, van.copy(speedoCorrectionPercent = -5.0).correctedSpeed(100.0), 1e-9)
    }

    @Test
    fun storesReadBadOrMissingEntriesAsDefaults() {
        Fixture.app.getSharedPreferences("settings", 0).edit()
            .putString("hero", "no_such_signal").putString("hero_style", "HOLOGRAM").putString("hero_max", "abc")
            .putString("unit_speed", "WARP").putString("unit_temp", "FAHRENHEIT").putString("secondary", "rpm,,speed_kmh")
            .putString("alerts", "garbage;coolant_c||100.0|0|1").putBoolean("alerts_on", false).commit()
        val good = VehicleProfile(id = "v2", vin = "VIN2", name = "Second")
        Fixture.app.getSharedPreferences("vehicles", 0).edit()
            .putString("profiles", "broken;" + VehicleProfile(id = "v1", name = "First").encode() + ";" + good.encode())
            .putString("active", "VIN2").commit()
        Fixture.restartStores()
        // Each bad entry falls back on its own; the stored ones that parse are kept.
        val expected = AppSettings(
            heroKey = "no_such_signal", units = Units(temperature = TempUnit.FAHRENHEIT), secondaryKeys = listOf("rpm", "speed_kmh"),
            alerts = listOf(AlertRule("coolant_c", max = 100.0)), alertsEnabled = false,
        )
        assertEquals(expected, SettingsStore.current)
        assertEquals(AppSettings().heroSignal, SettingsStore.current.heroSignal)
        // The broken line is dropped; the active entry is matched by VIN when no id matches.
        assertEquals(listOf("v1", "v2"), VehicleStore.profiles.value.map { it.id })
        assertEquals(good, VehicleStore.current)
    }
}
