/*
 * Display units offered for temperature, each with a readable label and symbol.
 */
package ee.alnoria.obdlogger.units

enum class TempUnit(val label: String, val symbol: String) {
    CELSIUS("Celsius", "°C"),
    FAHRENHEIT("Fahrenheit", "°F")
}
