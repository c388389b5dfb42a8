/*
 * The unit rules every screen shows numbers through: conversions out of the base units and back,
 * the reciprocal economy units, the presets, and the decimals and symbol of the formatted text.
 */
package ee.alnoria.obdlogger

import ee.alnoria.obdlogger.units.DistanceUnit
import ee.alnoria.obdlogger.units.EconomyUnit
import ee.alnoria.obdlogger.units.PressureUnit
import ee.alnoria.obdlogger.units.Quantity
import ee.alnoria.obdlogger.units.SpeedUnit
import ee.alnoria.obdlogger.units.TempUnit
import ee.alnoria.obdlogger.units.UnitSystem
import ee.alnoria.obdlogger.units.Units
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import java.util.Locale

class UnitsTest {
    private val saved = Locale.getDefault()

    /**
     * The expected strings below use a dot as the decimal separator, so each test pins the default
     * locale to US.
     */
    @Before
    fun us() = Locale.setDefault(Locale.US)

    @After
    fun back() = Locale.setDefault(saved)

    /**
     * The no-argument constructor gives the metric preset, as the presets test shows by comparing
     * it with forSystem(METRIC, ...).
     */
    private val metric = Units()
    /**
     * This preset's economy unit is US mpg: it formats 8 L/100km as 29.4 mpg, the MPG_US value.
     */
    private val imperial = Units.forSystem(UnitSystem.IMPERIAL)

    @Test
    fun convertsOutAndBackBetweenMetricAndImperial() {
        // 100 km/h times 0.621371 gives 62.1371 mph, and toBase divides it back to 100.
        assertEquals(62.1371, imperial.convert(Quantity.SPEED, 100.0), 1e-9)
        assertEquals(100.0, imperial.toBase(Quantity.SPEED, 62.1371), 1e-9)
        // Temperature needs an offset as well as a factor: 20 °C times 9/5 plus 32 is 68 °F, and
        // -40 is the one value both scales share.
        assertEquals(68.0, imperial.convert(Quantity.TEMPERATURE, 20.0), 1e-9)
        assertEquals(-40.0, imperial.convert(Quantity.TEMPERATURE, -40.0), 1e-9)
        assertEquals(20.0, imperial.toBase(Quantity.TEMPERATURE, 68.0), 1e-9)
        assertEquals(6.21371, imperial.convert(Quantity.DISTANCE, 10.0), 1e-9)
        // Base pressure is kPa: 250 kPa is about 36.259 psi, and 2.5 bar at a factor of 100.
        assertEquals(36.259, imperial.convert(Quantity.PRESSURE, 250.0), 1e-3)
        assertEquals(2.5, metric.copy(pressure = PressureUnit.BAR).convert(Quantity.PRESSURE, 250.0), 1e-12)
        assertEquals(250.0, metric.copy(pressure = PressureUnit.BAR).toBase(Quantity.PRESSURE, 2.5), 1e-12)
        // Quantities without a unit choice pass through, whatever the preset.
        assertEquals(12.6, imperial.convert(Quantity.VOLTAGE, 12.6), 0.0)
        assertEquals(100.0, metric.convert(Quantity.SPEED, 100.0), 0.0)
    }

    @Test
    fun economyIsAReciprocalAndNeverDividesByZero() {
        fun economy(unit: EconomyUnit) = metric.copy(economy = unit)
        // Base economy is L/100km, a reciprocal of km/L and mpg: 100 / 8 = 12.5 km/L.
        assertEquals(12.5, economy(EconomyUnit.KM_L).convert(Quantity.ECONOMY, 8.0), 1e-12)
        assertEquals(29.4018, economy(EconomyUnit.MPG_US).convert(Quantity.ECONOMY, 8.0), 1e-4)
        assertEquals(35.3101, economy(EconomyUnit.MPG_UK).convert(Quantity.ECONOMY, 8.0), 1e-4)
        assertEquals(8.0, economy(EconomyUnit.MPG_US).toBase(Quantity.ECONOMY, 29.4018), 1e-4)
        assertEquals(8.0, economy(EconomyUnit.KM_L).toBase(Quantity.ECONOMY, 12.5), 1e-12)
        for (unit in listOf(EconomyUnit.KM_L, EconomyUnit.MPG_US, EconomyUnit.MPG_UK)) {
            // A zero or negative figure gives 0 rather than a division by zero.
            assertEquals(0.0, economy(unit).convert(Quantity.ECONOMY, 0.0), 0.0)
            assertEquals(0.0, economy(unit).toBase(Quantity.ECONOMY, -1.0), 0.0)
        }
    }

    @Test
    fun presetsSetEveryUnitAndCustomKeepsThePick() {
        // The UK preset mixes units: miles, mph, psi and UK mpg, but Celsius.
        assertEquals(
            Units(UnitSystem.UK, SpeedUnit.MPH, TempUnit.CELSIUS, PressureUnit.PSI, DistanceUnit.MILES, EconomyUnit.MPG_UK),
            Units.forSystem(UnitSystem.UK, imperial),
        )
        // A fixed preset ignores the units passed in; only CUSTOM keeps them and changes just the
        // system.
        assertEquals(metric, Units.forSystem(UnitSystem.METRIC, imperial))
        assertEquals(imperial.copy(system = UnitSystem.CUSTOM), Units.forSystem(UnitSystem.CUSTOM, imperial))
    }

    @Test
    fun formatsWithTheUnitsDecimalsAndSymbol() {
        // The decimals depend on the unit: none for mph and kPa, one for psi, mpg and L/100km, two
        // for bar and volts.
        assertEquals("62 mph", imperial.format(Quantity.SPEED, 100.0))
        assertEquals("68 °F", imperial.format(Quantity.TEMPERATURE, 20.0))
        assertEquals("6 mi", imperial.format(Quantity.DISTANCE, 10.0, 3))
        assertEquals("36.3 psi", imperial.format(Quantity.PRESSURE, 250.0))
        assertEquals("250 kPa", metric.format(Quantity.PRESSURE, 250.0))
        assertEquals("2.50 bar", metric.copy(pressure = PressureUnit.BAR).format(Quantity.PRESSURE, 250.0))
        assertEquals("29.4 mpg", imperial.format(Quantity.ECONOMY, 8.0))
        assertEquals("8.0 L/100km", metric.format(Quantity.ECONOMY, 8.0))
        assertEquals("12.60 V", imperial.format(Quantity.VOLTAGE, 12.6))
        assertEquals("3.2 L/h", imperial.format(Quantity.FUEL_RATE, 3.21))
        // Quantity NONE takes its decimals from the third argument and adds no symbol.
        assertEquals("3.142", metric.format(Quantity.NONE, Math.PI, 3))
    }
}
