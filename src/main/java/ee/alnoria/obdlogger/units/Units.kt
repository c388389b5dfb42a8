/*
 * Holds the chosen display unit for each quantity and converts values between the base units named
 * by Quantity and those display units. Formatting runs format, then symbol and value, and value
 * relies on decimals and convert. toBase undoes convert for values entered in display units. The
 * companion object holds the conversion factors and builds preset combinations from a UnitSystem.
 */
package ee.alnoria.obdlogger.units

import java.util.Locale

data class Units(
    val system: UnitSystem = UnitSystem.METRIC,
    val speed: SpeedUnit = SpeedUnit.KMH,
    val temperature: TempUnit = TempUnit.CELSIUS,
    val pressure: PressureUnit = PressureUnit.KPA,
    val distance: DistanceUnit = DistanceUnit.KM,
    val economy: EconomyUnit = EconomyUnit.L_100KM
) {
    /**
     * Only five quantities have a selectable unit; every other quantity shows its fixed base
     * symbol, and NONE gives an empty string.
     */
    fun symbol(quantity: Quantity): String = when (quantity) {
        Quantity.SPEED -> speed.symbol
        Quantity.TEMPERATURE -> temperature.symbol
        Quantity.PRESSURE -> pressure.symbol
        Quantity.DISTANCE -> distance.symbol
        Quantity.ECONOMY -> economy.symbol
        else -> quantity.base
    }

    /**
     * Maps a base-unit value to the selected unit; for example, 100 km/h with MPH gives 62.1371.
     */
    fun convert(quantity: Quantity, baseValue: Double): Double = when (quantity) {
        Quantity.SPEED -> if (speed == SpeedUnit.MPH) baseValue * KM_TO_MILES else baseValue
        // For example, 20 °C becomes 20 × 9 / 5 + 32 = 68 °F.
        Quantity.TEMPERATURE -> if (temperature == TempUnit.FAHRENHEIT) baseValue * 9.0 / 5.0 + 32.0 else baseValue
        Quantity.PRESSURE -> when (pressure) {
            PressureUnit.KPA -> baseValue
            PressureUnit.PSI -> baseValue * KPA_TO_PSI
            // For example, 250 kPa becomes 2.5 bar.
            PressureUnit.BAR -> baseValue / 100.0
        }
        Quantity.DISTANCE -> if (distance == DistanceUnit.MILES) baseValue * KM_TO_MILES else baseValue
        Quantity.ECONOMY -> when (economy) {
            EconomyUnit.L_100KM -> baseValue
            // Economy is converted by a reciprocal. 8 L/100km gives 100 / 8 = 12.5 km/L, or
            // 235.2145 / 8 ≈ 29.4 US mpg. Zero or negative input returns 0 and is never divided
            // by.
            EconomyUnit.KM_L -> if (baseValue <= 0.0) 0.0 else 100.0 / baseValue
            EconomyUnit.MPG_US -> if (baseValue <= 0.0) 0.0 else MPG_US_FACTOR / baseValue
            EconomyUnit.MPG_UK -> if (baseValue <= 0.0) 0.0 else MPG_UK_FACTOR / baseValue
        }
        else -> baseValue
    }

    /**
     * Inverse of convert, so convert(q, toBase(q, x)) returns x for positive economy values and
     * for all values of the other quantities.
     */
    fun toBase(quantity: Quantity, displayValue: Double): Double = when (quantity) {
        Quantity.SPEED -> if (speed == SpeedUnit.MPH) displayValue / KM_TO_MILES else displayValue
        Quantity.TEMPERATURE -> if (temperature == TempUnit.FAHRENHEIT) (displayValue - 32.0) * 5.0 / 9.0 else displayValue
        Quantity.PRESSURE -> when (pressure) {
            PressureUnit.KPA -> displayValue
            PressureUnit.PSI -> displayValue / KPA_TO_PSI
            PressureUnit.BAR -> displayValue * 100.0
        }
        Quantity.DISTANCE -> if (distance == DistanceUnit.MILES) displayValue / KM_TO_MILES else displayValue
        // Reciprocal economy conversions are their own inverse
        Quantity.ECONOMY -> when (economy) {
            EconomyUnit.L_100KM -> displayValue
            // A zero or negative display value maps to 0 in base units, the same guard that
            // convert uses.
            EconomyUnit.KM_L -> if (displayValue <= 0.0) 0.0 else 100.0 / displayValue
            EconomyUnit.MPG_US -> if (displayValue <= 0.0) 0.0 else MPG_US_FACTOR / displayValue
            EconomyUnit.MPG_UK -> if (displayValue <= 0.0) 0.0 else MPG_UK_FACTOR / displayValue
        }
        else -> displayValue
    }

    /**
     * Pressure precision rises with the size of the unit: bar 2, psi 1, kPa 0. The fallback
     * applies only to quantities that have no fixed rule here.
     */
    fun decimals(quantity: Quantity, fallback: Int): Int = when (quantity) {
        Quantity.SPEED, Quantity.DISTANCE, Quantity.RPM, Quantity.TEMPERATURE -> 0
        Quantity.PRESSURE -> when (pressure) { PressureUnit.BAR -> 2; PressureUnit.PSI -> 1; PressureUnit.KPA -> 0 }
        Quantity.ECONOMY -> 1
        Quantity.VOLTAGE -> 2
        else -> fallback
    }

    fun value(quantity: Quantity, baseValue: Double, fallbackDecimals: Int = 1): String {
        val decimals = decimals(quantity, fallbackDecimals)
        val v = convert(quantity, baseValue)
        // The number of decimals is built into the pattern, such as "%.1f". The default locale
        // picks the decimal separator, so some locales print "12,5".
        return String.format(Locale.getDefault(), "%.${decimals}f", v)
    }

    fun format(quantity: Quantity, baseValue: Double, fallbackDecimals: Int = 1): String {
        val symbol = symbol(quantity)
        val numeric = value(quantity, baseValue, fallbackDecimals)
        // A blank symbol returns the bare number, with no trailing space.
        return if (symbol.isBlank()) numeric else "$numeric $symbol"
    }

    companion object {
        /**
         * Each factor multiplies a base value on the way out, and toBase divides by it.
         */
        const val KM_TO_MILES = 0.621371
        const val KPA_TO_PSI = 0.1450377
        /**
         * The mpg factors are numerators, so mpg = factor / (L/100km).
         */
        const val MPG_US_FACTOR = 235.2145
        const val MPG_UK_FACTOR = 282.4809

        /**
         * METRIC, IMPERIAL and UK are fixed presets. UK keeps Celsius but takes mph, psi, miles
         * and UK mpg. CUSTOM keeps the unit choices from previous and only relabels the system,
         * which is metric when previous is left at its default.
         */
        fun forSystem(system: UnitSystem, previous: Units = Units()): Units = when (system) {
            UnitSystem.METRIC -> Units(system, SpeedUnit.KMH, TempUnit.CELSIUS, PressureUnit.KPA, DistanceUnit.KM, EconomyUnit.L_100KM)
            UnitSystem.IMPERIAL -> Units(system, SpeedUnit.MPH, TempUnit.FAHRENHEIT, PressureUnit.PSI, DistanceUnit.MILES, EconomyUnit.MPG_US)
            UnitSystem.UK -> Units(system, SpeedUnit.MPH, TempUnit.CELSIUS, PressureUnit.PSI, DistanceUnit.MILES, EconomyUnit.MPG_UK)
            UnitSystem.CUSTOM -> previous.copy(system = UnitSystem.CUSTOM)
        }
    }
}
